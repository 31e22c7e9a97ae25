/*
 * Implemented by FinAppHomeActivity, which returns its container's FinAppContextInner.
 */
package com.syvonix.lib.applet.main;

/**
 * A context, such as the applet activity, that belongs to one running applet.
 */
public interface FinAppContextProvider {

    FinAppContext getAppContext();
}
