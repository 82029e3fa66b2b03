/*
 * Declares the operations a grid password widget offers: setting, reading and clearing the
 * password, choosing its input type, toggling visibility, and registering a change listener.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.widget.gridpasswordview;

/**
 * Package-private, so only types in this package can implement or refer to it.
 */
interface PasswordView {

    void clearPassword();

    String getPassWord();

    void setOnPasswordChangedListener(GridPasswordView.OnPasswordChangedListener listener);

    void setPassword(String str);

    void setPasswordType(PasswordType passwordType);

    void setPasswordVisibility(boolean visible);

    void togglePasswordVisibility();

}
