/*
 * Declares an interface with no members, which CoversManager implements.
 */
package com.syvonix.lib.applet.page.cover

interface CoversApi
