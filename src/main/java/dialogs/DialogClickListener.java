package dialogs;

/**
 * Told when the button of a message dialog is tapped: the same listener as
 * jp.co.welsalor.tapps.listener.DialogClickListener, which BaseActivity.showMessage takes.
 */
public interface DialogClickListener extends jp.co.welsalor.tapps.listener.DialogClickListener {
}
