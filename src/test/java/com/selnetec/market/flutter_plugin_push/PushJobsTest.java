/*
 * Drives the push plugin through the example host and checks its replies and events. The tests
 * cover registration and alias, tags and mobile number, pushes handed in by host steps with stop
 * and resume, and the same channel when the host starts with true. The calls helper keeps only
 * what one batch of calls printed, so each test can compare whole reply lists.
 */
package com.selnetec.market.flutter_plugin_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Host host = new Host();

    /** Runs the calls and returns what was printed for them, without the echoed steps. */
    private List<String> calls(String... calls) {
        // Lines printed before this batch are skipped by remembering where out ended.
        int from = host.out.size();
        for (String call : calls) {
            host.step("call flutter_plugin_push " + call);
        }
        return host.out.subList(from, host.out.size()).stream().filter(line -> !line.startsWith(">"))
                .collect(Collectors.toList());
    }

    @Test
    public void registrationAndAlias() {
        host.start(false);
        // getRegistrationID is called twice to show the ID stays the same. The last setAlias, with
        // an empty alias, must fail with 6001.
        List<String> replies = calls("init", "getRegistrationID", "getRegistrationID", "setAlias \"a\"", "getAlias",
                "deleteAlias", "getAlias", "setAlias \"\"");
        assertEquals("reply init: null", replies.get(0));
        assertTrue(replies.get(1).matches("reply getRegistrationID: \\w+"));
        assertEquals(replies.get(1), replies.get(2));
        assertEquals(List.of("reply setAlias: a", "reply getAlias: a", "reply deleteAlias: true", "reply getAlias: null",
                "error setAlias: 6001 JPush error 6001"), replies.subList(3, 8));
    }

    @Test
    public void tagsAndMobileNumber() {
        host.start(false);
        // addTags with x twice keeps one x, deleteTags replies with the tags it removed rather
        // than those left, and cleanTags leaves an empty list.
        assertEquals(List.of("reply addTags: [\"x\",\"y\"]", "reply getAllTags: [\"x\",\"y\"]",
                "reply setTags: [\"p\",\"q\"]", "reply deleteTags: [\"q\"]", "reply getAllTags: [\"p\"]",
                "reply cleanTags: true", "reply getAllTags: []", "reply setMobileNumber: 13800000000"),
                calls("addTags [\"x\",\"y\",\"x\"]", "getAllTags", "setTags [\"p\",\"q\"]", "deleteTags [\"q\"]", "getAllTags",
                        "cleanTags", "getAllTags", "setMobileNumber \"13800000000\""));
    }

    @Test
    public void pushesArriveUnlessStopped() {
        host.start(false);
        calls("init");
        // A notification push must both reach Dart and show a notification, whereas a message and
        // an opened notification only reach Dart.
        host.step("push notification Hello Welcome {\"id\":1}");
        host.step("push message ping {\"n\":2}");
        host.step("push open Hello Welcome");
        assertTrue(host.printed("dart <- onReceiveNotification: {\"alert\":\"Welcome\",\"extras\":\"{\\\"id\\\":1}\",\"title\":\"Hello\"}"));
        assertTrue(host.printed("notification: Hello / Welcome"));
        assertTrue(host.printed("dart <- onReceiveMessage: {\"extras\":\"{\\\"n\\\":2}\",\"message\":\"ping\"}"));
        assertTrue(host.printed("dart <- onOpenNotification: {\"alert\":\"Welcome\",\"title\":\"Hello\"}"));
        assertEquals(List.of("reply stopPush: null"), calls("stopPush"));
        host.step("push message muted");
        // While push is stopped the message never reaches Dart; after resumePush the next one
        // does.
        assertFalse(host.printed("dart <- onReceiveMessage: {\"message\":\"muted\"}"));
        assertEquals(List.of("reply resumePush: null"), calls("resumePush"));
        host.step("push message again");
        assertTrue(host.printed("dart <- onReceiveMessage: {\"message\":\"again\"}"));
        assertEquals(List.of("reply clearAllNotifications: null", "notifications shown: 0"), calls("clearAllNotifications"));
        assertEquals(List.of("reply launchApp: null", "activity started: com.example.lockboss/android.app.Activity"),
                calls("launchApp"));
        // An unknown method answers "not implemented" rather than a reply or an error.
        assertEquals(List.of("not implemented: unknown"), calls("unknown"));
    }

    @Test
    public void registrarPathWiresTheChannel() {
        host.start(true);
        assertTrue(calls("init", "setAlias \"b\"").contains("reply setAlias: b"));
    }
}
