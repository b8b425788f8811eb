// Stand-in for Umeng's update SDK (not served): an update server's answer; none is had here.
package com.umeng.update;

public class UpdateResponse {
}
