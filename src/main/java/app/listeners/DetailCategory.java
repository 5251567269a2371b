/*
 * Names the five detail categories that the selection listener uses to pick which group of buttons
 * a tap belongs to.
 */
package app.listeners;

public enum DetailCategory {
    GENDER, AGE, CONDITION, FLOWER, CONTACT;

    private DetailCategory() {
    }
}
