// Stand-in for the Baidu map SDK's coordinate types (no registry serves the SDK).
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
