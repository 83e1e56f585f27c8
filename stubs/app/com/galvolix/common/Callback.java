// Stand-in for a common callback type that no registry serves: the app implements it with no
// members.
package com.galvolix.common;

public interface Callback {
}
