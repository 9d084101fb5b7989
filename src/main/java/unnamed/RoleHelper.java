/*
 * Static one-line wrappers around framework calls: a cast to RoleManager, a request intent for the
 * dialer role, an Insets value, and turning the navigation bar contrast enforcement on or off. No
 * state is kept, so the methods can be called in any order.
 */
package unnamed;

import android.app.role.RoleManager;
import android.content.Intent;
import android.graphics.Insets;
import android.view.Window;

/**
 * API-level outline class: each method is one framework call made only where the API level
 * allows it (RoleManager and Window from API 29, Insets from API 29).
 */
public final class RoleHelper {

    /**
     * The argument is cast without a check, so anything that is not a RoleManager throws
     * ClassCastException here.
     */
    public static RoleManager getRoleManager(Object service) {
        return (RoleManager) service;
    }

    public static Intent createDialerIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
    }

    public static Insets createInsets(int left, int top, int right, int bottom) {
        return Insets.of(left, top, right, bottom);
    }

    public static void enableNavBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(true);
    }

    public static void disableNavigationContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
