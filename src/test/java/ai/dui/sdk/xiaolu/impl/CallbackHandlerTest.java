/*
 * Exercises CallbackHandler's static table of pending requests, keyed by op code. A second request
 * for an op code that is still pending is refused. A one-shot handler is answered once, while a
 * stream handler keeps receiving. A nonzero reply status and decode failures become failure codes,
 * and an unanswered request times out on the work looper. The table is shared by all tests, so
 * each test uses its own op codes.
 */
package ai.dui.sdk.xiaolu.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dui.sdk.xiaolu.Callback;
import ai.dui.sdk.xiaolu.impl.adapter.Int8Adapter;
import ai.dui.sdk.xiaolu.impl.adapter.ListCardDirAdapter;
import ai.dui.sdk.xiaolu.model.CardDirList;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallbackHandlerTest {

    /** Records each answer as "ok:value" or "fail:code". */
    static class Recorder<T> implements Callback<T> {
        final List<String> answers = new ArrayList<>();

        @Override
        public void onSuccess(T data) {
            answers.add("ok:" + data);
        }

        @Override
        public void onFailure(int code, Exception e) {
            answers.add("fail:" + code);
        }
    }

    @Test
    public void pendingRequestsAndStatus() {
        Recorder<Integer> first = new Recorder<>();
        Recorder<Integer> second = new Recorder<>();
        assertTrue(CallbackHandler.putCallback(0x301, new CallbackHandler<>(first, new Int8Adapter())));
        // The second handler is refused and told so at once with 402, and the first stays
        // registered.
        assertFalse(CallbackHandler.putCallback(0x301, new CallbackHandler<>(second, new Int8Adapter())));
        assertEquals(List.of("fail:402"), second.answers);
        // Int8Adapter reads byte 200 as 200, not -56, so the byte is taken as unsigned.
        CallbackHandler.consumeCallback(0x301, 0, new byte[]{(byte) 200});
        // answered once: a late frame of the same op code reaches nobody
        CallbackHandler.consumeCallback(0x301, 0, new byte[]{1});
        assertEquals(List.of("ok:200"), first.answers);

        Recorder<Integer> failing = new Recorder<>();
        CallbackHandler.putCallback(0x302, new CallbackHandler<>(failing, new Int8Adapter()));
        // A nonzero status fails the request with that same code, and the empty data is never
        // decoded.
        CallbackHandler.consumeCallback(0x302, 32, new byte[0]);
        assertEquals(List.of("fail:32"), failing.answers);
    }

    @Test
    public void streamHandlerKeepsReceiving() {
        Recorder<Integer> stream = new Recorder<>();
        // The extra true keeps the handler registered after an answer, so both frames reach it in
        // order.
        CallbackHandler.putCallback(0x303, new CallbackHandler<>(stream, new Int8Adapter(), true));
        CallbackHandler.consumeCallback(0x303, 0, new byte[]{1});
        CallbackHandler.consumeCallback(0x303, 0, new byte[]{2});
        assertEquals(List.of("ok:1", "ok:2"), stream.answers);
    }

    @Test
    public void decodeErrors() {
        Recorder<CardDirList> json = new Recorder<>();
        CallbackHandler.putCallback(0x304, new CallbackHandler<>(json, new ListCardDirAdapter(new Gson())));
        CallbackHandler.consumeCallback(0x304, 0, "{\"list\":[{\"name\":\"2025".getBytes());
        Recorder<Integer> other = new Recorder<>();
        CallbackHandler.putCallback(0x305, new CallbackHandler<>(other, new Int8Adapter()));
        CallbackHandler.consumeCallback(0x305, 0, new byte[]{1, 2});
        // Truncated JSON fails with 501, while two bytes given to a one-byte adapter fail with
        // 400.
        assertEquals(List.of("fail:501"), json.answers);
        assertEquals(List.of("fail:400"), other.answers);
    }

    @Test
    public void noReplyTimesOut() {
        Recorder<Integer> waiting = new Recorder<>();
        CallbackHandler.putCallback(0x306, new CallbackHandler<>(waiting, new Int8Adapter()));
        // Nine seconds without a reply give no answer, and one more second yields the 403 timeout.
        // So the deadline falls between 9 and 10 seconds after registration.
        shadowOf(WorkLooper.get()).idleFor(Duration.ofSeconds(9));
        assertTrue(waiting.answers.isEmpty());
        shadowOf(WorkLooper.get()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("fail:403"), waiting.answers);
    }
}
