// Stand-in for the HTTP client library's callback, which no registry serves: the app implements
// it with no members.
package com.galvolix.net;

public interface Callback {
}
