/*
 * Lists the four input types a grid password view can be switched to through setPasswordType.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.widget.gridpasswordview;

public enum PasswordType {
    NUMBER, TEXT, TEXTVISIBLE, TEXTWEB
}
