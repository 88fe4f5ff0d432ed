/*
 * Lets the signed-in user change their password. Screen buttons go through onItemBtnClick, which
 * either toggles whether one of three password fields shows its text or calls validateAndSubmit.
 * validateAndSubmit checks the fields in order and only then calls updatePassword. updatePassword
 * posts MD5 hashes of both passwords with the current username and handles the reply on the main
 * thread. On success the returned user is saved with the new hash and the screen closes; otherwise
 * a failure message is shown against the top bar and the screen stays open.
 */
package com.wellenor.office.docs.loginAndVip.ui;

import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.account.Md5Util;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.base.BaseActivity;
import com.wellenor.office.docs.loginAndVip.model.ApiModel;
import com.wellenor.office.docs.loginAndVip.model.User;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;
import io.reactivex.rxjava3.functions.Consumer;

public final class ChangePasswordActivity extends BaseActivity {
   /**
    * Sends the change request and drives the UI around it. Both the success and the error callback
    * close the loading dialog opened first, so every outcome hides it.
    */
   private final void updatePassword(final String oldPassword, final String newPassword) {
      this.showLoading("请稍后...");
      // Computed once because the same hash is both sent to the server and written into the saved
      // user.
      final String newPasswordMd5 = Md5Util.md5(newPassword);
      final RxHttpFormParam request = RxHttp.postForm("api/updatePsw");
      request.add("appid", "YOUR_APP_ID");
      // Needs a signed-in user, since that user's username says whose password changes.
      User currentUser = UserManager.getInstance().getCurrentUser();
      request
              .add("username", currentUser.getUsername());
      request.add("oldPsw", Md5Util.md5(oldPassword));
      request.add("newPsw", newPasswordMd5);
      // RxLife.toMain delivers the callbacks on the main thread and ties the subscription to this
      // activity's lifecycle. As a result, the toast, views and finish are touched only from the
      // UI thread.
      request.asClass(ApiModel.class).to(RxLife.toMain(this)).
      subscribe(
            new Consumer<ApiModel>() {
               @Override
               public final void accept(ApiModel apiModel) {
                  ChangePasswordActivity.hideWaiting(ChangePasswordActivity.this);
                  // Only code 200 counts as success; any other code, such as 0, goes to the
                  // message branch.
                  if (apiModel.getCode() == 200) {
                     Toast toast = Toast.makeText(ChangePasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT);
                     toast.show();
                     // The server's user object replaces the stored one. Its password is
                     // overwritten with the new hash so the saved record matches what was just
                     // sent.
                     User user = apiModel.getObj();
                     user.setPassword(newPasswordMd5);
                     UserManager.getInstance().saveUser(user);
                     ChangePasswordActivity.this.finish();
                  } else {
                     // An empty or null msg is replaced by a generic network-error text, so the
                     // failure message is never blank.
                     if (TextUtils.isEmpty(apiModel.getMsg())) {
                        ChangePasswordActivity.showTopBarError(ChangePasswordActivity.this, (QMUITopBarLayout)ChangePasswordActivity.this.findViewCached(ViewIds.topBar), "网络异常，请重试！");
                     } else {
                        ChangePasswordActivity.showTopBarError(ChangePasswordActivity.this, (QMUITopBarLayout)ChangePasswordActivity.this.findViewCached(ViewIds.topBar), apiModel.getMsg());
                     }

                  }
               }
            },
            new Consumer<Throwable>() {
               @Override
               public final void accept(Throwable throwable) {
                  // Transport or parsing failures land here. The dialog is dismissed before the
                  // generic failure text is shown.
                  ChangePasswordActivity.hideWaiting(ChangePasswordActivity.this);
                  ChangePasswordActivity.showTopBarError(ChangePasswordActivity.this, (QMUITopBarLayout)ChangePasswordActivity.this.findViewCached(ViewIds.topBar), "密码修改失败");
               }
            });
   }

   /**
    * Checks run in a fixed order and stop at the first failure with one warning: old password
    * empty, new password empty, new password under 6 characters, confirmation differs. For
    * example, new abc12 gets the length warning, while new abc123 with confirmation abc123 reaches
    * updatePassword.
    */
   private final void validateAndSubmit() {
      EditText oldPasswordText = (EditText)this.findViewCached(ViewIds.et_password);
      String oldPassword = oldPasswordText.getText().toString();
      // The old password is only checked for being non-empty; whether it is correct is decided by
      // the server.
      if (oldPassword.length() == 0) {
         this.showWarningToast((QMUITopBarLayout)this.findViewCached(ViewIds.topBar), "请输入旧密码");
      } else {
         EditText newPasswordText = (EditText)this.findViewCached(ViewIds.et_password1);
         String newPassword = newPasswordText.getText().toString();
         if (newPassword.length() == 0) {
            this.showWarningToast((QMUITopBarLayout)this.findViewCached(ViewIds.topBar), "请输入新密码");
         } else if (newPassword.length() < 6) {
            this.showWarningToast((QMUITopBarLayout)this.findViewCached(ViewIds.topBar), "新密码的长度不能少于6个字符");
         } else {
            EditText confirmPasswordText = (EditText)this.findViewCached(ViewIds.et_password2);
            String confirmPassword = confirmPasswordText.getText().toString();
            // Exact, case-sensitive comparison, so abc123 and ABC123 do not match.
            if (confirmPassword.equals(newPassword)) {
               this.updatePassword(oldPassword, newPassword);
            } else {
               this.showWarningToast((QMUITopBarLayout)this.findViewCached(ViewIds.topBar), "密码不一致");
            }
         }
      }
   }

   /**
    * Static helpers that forward to the activity's dismissBlockingDialog and showFailToast, so the
    * anonymous callbacks can reach them through the activity instance.
    */
   public static final void hideWaiting(ChangePasswordActivity activity) {
      activity.dismissBlockingDialog();
   }

   public static final void showTopBarError(ChangePasswordActivity activity, View view, String errorMsg) {
      activity.showFailToast(view, errorMsg);
   }

   @Override
   protected int getLayoutId() {
      return R.layout.login_activity_change_password;
   }

   /**
    * Sets the title, adds a back button whose click only finishes the activity, and makes the top
    * bar background fully transparent with alpha 0.
    */
   @Override
   protected void initViews() {
      ((QMUITopBarLayout)this.findViewCached(ViewIds.topBar)).setTitle("修改密码");
      ((QMUITopBarLayout)this.findViewCached(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            ChangePasswordActivity.this.finish();
         }
      });
      ((QMUITopBarLayout)this.findViewCached(ViewIds.topBar)).setBackgroundAlpha(0);
   }

   /**
    * Caches findViewById per id in viewCache, creating the map on first use. A null lookup is
    * stored as null, and get then returns null too, so the next call searches again.
    */
   public View findViewCached(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   /**
    * Raw map from view id to View, filled lazily by findViewCached. It stays null until the first
    * lookup.
    */
   private HashMap viewCache;

   /**
    * Dispatches by comparing v by identity with the cached views. Each of the three eye buttons
    * toggles its own field, the submit button runs validation, and any other view is ignored.
    */
   public final void onItemBtnClick(View v) {
      EditText editText;
      int selectionStartPosition;
      if (v == (QMUIAlphaImageButton)this.findViewCached(ViewIds.passwordOp)) {
         QMUIAlphaImageButton passwordOp = (QMUIAlphaImageButton)this.findViewCached(ViewIds.passwordOp);
         QMUIAlphaImageButton currentButton = (QMUIAlphaImageButton)this.findViewCached(ViewIds.passwordOp);
         // XOR with true flips the selected state, which then decides whether the field shows or
         // masks its text.
         passwordOp.setSelected(currentButton.isSelected() ^ true);
         passwordOp = (QMUIAlphaImageButton)this.findViewCached(ViewIds.passwordOp);
         if (passwordOp.isSelected()) {
            ((QMUIAlphaImageButton)this.findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_show);
            editText = (EditText)this.findViewCached(ViewIds.et_password);
            // HideReturnsTransformationMethod shows the characters in plain text;
            // PasswordTransformationMethod in the else branch masks them.
            TransformationMethod method = HideReturnsTransformationMethod.getInstance();
            editText.setTransformationMethod(method);
         } else {
            ((QMUIAlphaImageButton)this.findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_hide);
            editText = (EditText)this.findViewCached(ViewIds.et_password);
            TransformationMethod method = PasswordTransformationMethod.getInstance();
            editText.setTransformationMethod(method);
         }

         // After the transformation changes, the cursor is placed at index length, the end of the
         // text, so typing continues after the last character.
         editText = (EditText)this.findViewCached(ViewIds.et_password);
         selectionStartPosition = ((EditText)this.findViewCached(ViewIds.et_password)).length();
         editText.setSelection(selectionStartPosition);
      } else if (v == (QMUIAlphaImageButton)this.findViewCached(ViewIds.password1Op)) {
         QMUIAlphaImageButton password1Op = (QMUIAlphaImageButton)this.findViewCached(ViewIds.password1Op);
         QMUIAlphaImageButton currentButton = (QMUIAlphaImageButton)this.findViewCached(ViewIds.password1Op);
         // Same toggle as above, for the new-password field.
         password1Op.setSelected(currentButton.isSelected() ^ true);
         password1Op = (QMUIAlphaImageButton)this.findViewCached(ViewIds.password1Op);
         if (password1Op.isSelected()) {
            ((QMUIAlphaImageButton)this.findViewCached(ViewIds.password1Op)).setImageResource(R.mipmap.login_password_show);
            editText = (EditText)this.findViewCached(ViewIds.et_password1);
            TransformationMethod method = HideReturnsTransformationMethod.getInstance();
            editText.setTransformationMethod(method);
         } else {
            ((QMUIAlphaImageButton)this.findViewCached(ViewIds.password1Op)).setImageResource(R.mipmap.login_password_hide);
            editText = (EditText)this.findViewCached(ViewIds.et_password1);
            TransformationMethod method = PasswordTransformationMethod.getInstance();
            editText.setTransformationMethod(method);
         }

         editText = (EditText)this.findViewCached(ViewIds.et_password1);
         selectionStartPosition = ((EditText)this.findViewCached(ViewIds.et_password1)).length();
         editText.setSelection(selectionStartPosition);
      } else if (v == (QMUIAlphaImageButton)this.findViewCached(ViewIds.password2Op)) {
         QMUIAlphaImageButton password2Op = (QMUIAlphaImageButton)this.findViewCached(ViewIds.password2Op);
         QMUIAlphaImageButton currentButton = (QMUIAlphaImageButton)this.findViewCached(ViewIds.password2Op);
         // Same toggle, for the confirmation field.
         password2Op.setSelected(currentButton.isSelected() ^ true);
         password2Op = (QMUIAlphaImageButton)this.findViewCached(ViewIds.password2Op);
         if (password2Op.isSelected()) {
            ((QMUIAlphaImageButton)this.findViewCached(ViewIds.password2Op)).setImageResource(R.mipmap.login_password_show);
            editText = (EditText)this.findViewCached(ViewIds.et_password2);
            TransformationMethod method = HideReturnsTransformationMethod.getInstance();
            editText.setTransformationMethod(method);
         } else {
            ((QMUIAlphaImageButton)this.findViewCached(ViewIds.password2Op)).setImageResource(R.mipmap.login_password_hide);
            editText = (EditText)this.findViewCached(ViewIds.et_password2);
            TransformationMethod method = PasswordTransformationMethod.getInstance();
            editText.setTransformationMethod(method);
         }

         editText = (EditText)this.findViewCached(ViewIds.et_password2);
         selectionStartPosition = ((EditText)this.findViewCached(ViewIds.et_password2)).length();
         editText.setSelection(selectionStartPosition);
      } else if (v == (QMUIAlphaImageButton)this.findViewCached(ViewIds.submitButton)) {
         this.validateAndSubmit();
      }

   }
}
