/*
 * INFO and CONFIRM show a plain message; WARNING, ALERT and ERROR add the alert icon and title.
 */
package dialogs;

/**
 * How DialogHelper shows a message: the warning styles get an alert icon and title.
 */
public enum DialogStyle {
    INFO(false), CONFIRM(false), WARNING(true), ALERT(true), ERROR(true);

    public final boolean alert;

    DialogStyle(boolean alert) {
        this.alert = alert;
    }
}
