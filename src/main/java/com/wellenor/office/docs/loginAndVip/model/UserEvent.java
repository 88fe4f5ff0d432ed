/*
 * Declares an empty class with no fields or methods.
 */
package com.wellenor.office.docs.loginAndVip.model;

public class UserEvent {
}
