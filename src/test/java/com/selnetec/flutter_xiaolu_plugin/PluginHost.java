package com.selnetec.flutter_xiaolu_plugin;

import static org.junit.Assert.assertTrue;

import badge.Badge;

import example.Host;

/** Drives the badge plugin through the example host, as Dart would. */
class PluginHost extends Host {

    void call(String method, String argument) {
        step("call plugins.wxb.com/flutter_xiaolu_plugin/method " + method + (argument == null ? "" : " " + argument));
    }

    /** Started, with the location permission and one badge connected. */
    Badge connected(String address, String name) {
        start(false);
        step("permission grant");
        step("card " + address + " " + name);
        call("connect", "\"" + name.substring(name.length() - 4) + "\"");
        assertTrue(printed("dart <- connectResult: {\"address\":\"" + address + "\",\"name\":\"" + name + "\""));
        return badges.get(0);
    }
}
