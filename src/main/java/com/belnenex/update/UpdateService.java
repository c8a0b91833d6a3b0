/*
 * A marker interface with no members, implemented by UpdateManager.
 */
package com.belnenex.update;

public interface UpdateService {
}
