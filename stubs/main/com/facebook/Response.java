// Stand-in for the Facebook SDK 3.x Graph response.
package com.facebook;

public class Response {
}
