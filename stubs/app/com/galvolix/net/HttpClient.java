// Stand-in for an HTTP client library that no registry serves: the app only creates one.
package com.galvolix.net;

public class HttpClient {
}
