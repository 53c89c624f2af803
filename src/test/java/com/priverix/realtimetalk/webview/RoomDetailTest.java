package com.priverix.realtimetalk.webview;

import static com.priverix.realtimetalk.webview.ProfileScreensTest.idle;
import static com.priverix.realtimetalk.webview.ProfileScreensTest.start;
import static com.priverix.realtimetalk.webview.ProfileScreensTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.EnterRoomData;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.RoomState;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RoomDetailTest {
    static long errors(String call) {
        return ShadowLog.getLogsForTag("ChatRequester").stream()
                .filter(l -> l.msg.equals(call + "(), onError(), errorCode: 5003")).count();
    }

    static RoomState row(int level, long timestamp, long updateTime, String text) {
        RoomState state = new RoomState();
        state.setLevel(level);
        state.setTimestamp(timestamp);
        state.setUpdateTime(updateTime);
        state.setName(text);
        state.setCount(1);
        return state;
    }

    static void broadcast(RealtimeTalkActivity activity, int what, String roomId) {
        Intent intent = new Intent("intent.python.code");
        intent.putExtra("bundle.what", what);
        intent.putExtra("bundle.data", roomId);
        LocalBroadcastManager.getInstance(activity).a(intent);
        idle(0);
    }

    static String text(ViewGroup rows, int index, int id) {
        View view = rows.getChildAt(index).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    /** J9: 2005 shows the notice and loads messages (ends in ApiClient onCode 5003: no url);
     * send only for non-blank text; rows by type with date separators; 3007 read count, 3006
     * reload for this room only; photo tap opens the profile; room saved on stop, cleared on close. */
    @Test
    public void chatRoom() throws Exception {
        AppConfig.debugEnabled = true;
        try {
            ActivityController<RealtimeTalkActivity> controller = start();
            RealtimeTalkActivity activity = controller.get();
            EnterRoomData room = new EnterRoomData();
            room.setRoomId("r1");
            room.setRoomTitle("u9");
            room.setRoomUrl("Ann");
            Bundle bundle = new Bundle();
            bundle.putInt("bundle.what", 2005);
            bundle.putParcelable("bundle.data", room);
            activity.deliver(bundle);
            idle(300);
            RoomDetailFragment screen = (RoomDetailFragment) top(activity);
            ViewGroup rows = (ViewGroup) ((ViewGroup) screen.getView().findViewById(R.id.list)).getChildAt(0);
            assertEquals(1, rows.getChildCount());
            assertEquals(activity.getString(R.string.roomdetail_notice), text(rows, 0, R.id.detail_text));
            assertEquals(1, errors("readMessageAfter"));

            EditText input = screen.getView().findViewById(R.id.text);
            Button send = screen.getView().findViewById(R.id.send);
            input.setText(" \n ");
            assertFalse(send.isEnabled());
            input.setText("hi");
            assertTrue(send.isEnabled());
            send.performClick();
            assertEquals("", input.getText().toString());
            assertFalse(send.isEnabled());
            assertEquals(1, errors("sendChatMessage"));

            Field field = RoomDetailFragment.class.getDeclaredField("messageAdapter");
            field.setAccessible(true);
            RoomDetailFragment.RoomDetailAdapter adapter =
                    (RoomDetailFragment.RoomDetailAdapter) field.get(screen);
            long day = 1_600_000_000L, later = day + 2 * 86400;
            ArrayList<RoomState> list = new ArrayList<>();
            list.add(row(1, 11, day, "mine"));
            list.add(row(4, 13, later + 60, null));
            list.add(row(2, 12, later, "yours"));
            list.add(row(1, 14, later + 120, "mine too"));
            adapter.addLoadingItem();
            adapter.setMessages(list);
            assertEquals(6, rows.getChildCount());
            assertEquals(null, rows.getChildAt(1).findViewById(R.id.detail_text));
            assertEquals("mine 1 2020-09-", text(rows, 2, R.id.detail_text) + " "
                    + text(rows, 2, R.id.detail_read) + " " + text(rows, 2, R.id.detail_date).substring(0, 8));
            assertTrue(text(rows, 3, R.id.detail_date).startsWith("2020-09-1"));
            assertEquals("yours", text(rows, 3, R.id.detail_text));
            assertEquals("Ann has left the room.", text(rows, 4, R.id.detail_text));
            assertEquals("- mine too", text(rows, 5, R.id.detail_date) + " " + text(rows, 5, R.id.detail_text));

            broadcast(activity, 3007, "r2");
            assertEquals("1", text(rows, 2, R.id.detail_read));
            broadcast(activity, 3007, "r1");
            assertEquals(activity.getString(R.string.roomdetail_read), text(rows, 2, R.id.detail_read));
            broadcast(activity, 3006, "r2");
            broadcast(activity, 3006, "r1");
            assertEquals(2, errors("readMessageAfter"));

            rows.getChildAt(3).findViewById(R.id.detail_photo).performClick();
            idle(0);
            assertTrue(top(activity) instanceof ChatWebFragment2);
            assertEquals("u9", top(activity).getArguments().getString("bundle.data"));

            SharedPreferences prefs = PrefsHelper.getPrefs(activity);
            controller.pause().stop();
            assertEquals("r1 14", prefs.getString("Saved.Room.Id", null) + " "
                    + prefs.getLong("Saved.Room.SinceId", 0));
            controller.destroy();
            assertFalse(prefs.contains("Saved.Room.Id"));
        } finally {
            AppConfig.debugEnabled = false;
        }
    }
}
