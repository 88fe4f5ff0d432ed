// Stand-in for f.b.a.a.g.a, the unnamed library's Application base that App extends: a plain Application.
package f.b.a.a.g;

import android.app.Application;

public class a extends Application {
}
