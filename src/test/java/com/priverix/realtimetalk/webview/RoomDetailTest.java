/*
 * Robolectric test of the chat room screen: after start(), a room bundle (2005) is delivered, and
 * the test checks the rows, the text input, pull-to-refresh, broadcasts and the saved room state.
 * No request reaches a server, and errors() counts ChatRequester's 5003 failure lines to show
 * which requests were made. Rows are fed straight into the screen's private adapter, read by
 * reflection, so the row layout can be checked without data from a server. AppConfig.debugEnabled
 * is turned on for the test and set back to false in finally.
 */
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
import android.view.MotionEvent;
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
        // Only messages equal to the call name plus the exact 5003 error text are counted, so each
        // failed call of that name counts once and other error codes are ignored.
        return ShadowLog.getLogsForTag("ChatRequester").stream()
                .filter(l -> l.msg.equals(call + "(), onError(), errorCode: 5003")).count();
    }

    /** A row as ChatRequester.parseMessages builds it. */
    static RoomState row(int level, long timestamp, long updateTime, String text) {
        RoomState state = new RoomState(level);
        state.setTimestamp(timestamp);
        state.setUpdateTime(updateTime);
        state.setName(text);
        // A count of 1 is the value later shown as "1" in the read column.
        state.setCount(1);
        return state;
    }

    static void broadcast(RealtimeTalkActivity activity, int what, String roomId) {
        Intent intent = new Intent("intent.python.code").putExtra("bundle.what", what);
        // Local broadcasts reach receivers through the main looper, so the idle(0) that follows is
        // needed before their effect can be checked.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent.putExtra("bundle.data", roomId));
        idle(0);
    }

    /** Pulls the list down as a finger does, once the spinner has closed. */
    static void pull(View view) {
        // Waits 300 ms so that any spinner from an earlier load has closed before the gesture
        // starts.
        idle(300);
        // Down at y 0, then move and up at y 400, all at x 10: a 400 px downward drag on the
        // refresh view.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            view.findViewById(R.id.refresh).dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
    }

    /** The text of view id in a row, "-" when hidden. */
    static String text(ViewGroup rows, int row, int id) {
        View view = rows.getChildAt(row).findViewById(id);
        // A view that is not shown, whether hidden itself or through a hidden parent, reads as "-"
        // so that hidden and empty texts differ.
        return view.isShown() ? ((TextView) view).getText().toString() : "-";
    }

    /** 2005 shows the notice above the 50 dp banner and loads messages (ends in ApiClient
     * onCode 5003: no url); a pull loads earlier ones unless the loading row shows; send only for
     * non-blank text, again after a failed send; rows by type with date separators; 3007 read
     * count, 3006 reload, for this room only; photo tap opens the profile; room saved on stop,
     * cleared on close. */
    @Test
    public void chatRoom() throws Exception {
        AppConfig.debugEnabled = true;
        try {
            ActivityController<RealtimeTalkActivity> controller = start();
            RealtimeTalkActivity activity = controller.get();
            EnterRoomData room = new EnterRoomData();
            room.setRoomId("r1");
            // Title u9 later becomes the profile id opened from a photo, and url Ann becomes the
            // name in the leave notice.
            room.setRoomTitle("u9");
            room.setRoomUrl("Ann");
            Bundle bundle = new Bundle();
            bundle.putInt("bundle.what", 2005);
            bundle.putParcelable("bundle.data", room);
            activity.deliver(bundle);
            idle(300);
            RoomDetailFragment screen = (RoomDetailFragment) top(activity);
            View view = screen.getView();
            // The list's first child holds the rows; at first it holds only the notice row.
            ViewGroup rows = (ViewGroup) ((ViewGroup) view.findViewById(R.id.list)).getChildAt(0);
            assertEquals(1, rows.getChildCount());
            View banner = ((ViewGroup) view.findViewById(R.id.banner_container)).getChildAt(0);
            assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), banner.getHeight());
            assertTrue(view.findViewById(R.id.list).getHeight() > 0);
            assertEquals(activity.getString(R.string.roomdetail_notice), text(rows, 0, R.id.detail_text));
            // Opening the room issued one readMessageAfter, and it failed with 5003.
            assertEquals(1, errors("readMessageAfter"));
            pull(view);
            assertEquals(1, errors("readMessageBefore"));

            EditText input = view.findViewById(R.id.text);
            Button send = view.findViewById(R.id.send);
            // Text that is only whitespace keeps send disabled, while "hi" enables it.
            input.setText(" \n ");
            assertFalse(send.isEnabled());
            input.setText("hi");
            assertTrue(send.isEnabled());
            // Sending clears the input and disables the button; the failed send is logged once,
            // and typing again re-enables send.
            send.performClick();
            assertEquals("", input.getText().toString());
            assertFalse(send.isEnabled());
            assertEquals(1, errors("sendChatMessage"));
            input.setText("again");
            assertTrue(send.isEnabled());

            // messageAdapter is private, so it is read by reflection, and renaming that field
            // breaks this test.
            Field field = RoomDetailFragment.class.getDeclaredField("messageAdapter");
            field.setAccessible(true);
            RoomDetailFragment.RoomDetailAdapter adapter =
                    (RoomDetailFragment.RoomDetailAdapter) field.get(screen);
            // later is 2 × 86400 seconds after day, which puts the first message on a different
            // day from the other three.
            long day = 1_600_000_000L, later = day + 2 * 86400;
            ArrayList<RoomState> list = new ArrayList<>();
            list.add(row(1, 11, day, "mine"));
            list.add(row(4, 13, later + 60, null));
            list.add(row(2, 12, later, "yours"));
            list.add(row(1, 14, later + 120, "mine too"));
            // The notice, the loading row and four messages make 6 rows, with the messages ordered
            // by timestamps 11, 12, 13, 14 (also update-time order) rather than by list order: row
            // 2 "mine", row 3 "yours", row 4 the level-4 row, row 5 "mine too".
            adapter.addLoadingItem();
            adapter.setMessages(list);
            assertEquals(6, rows.getChildCount());
            // The loading row is showing, so this pull requests nothing and the count stays at 1.
            pull(view);
            assertEquals(1, errors("readMessageBefore"));
            assertEquals("mine 1", text(rows, 2, R.id.detail_text) + " " + text(rows, 2, R.id.detail_read));
            // Rows 2 and 3 fall on different days, so each shows a date; the prefix check covers
            // only the year, the month and the tens digit of the day.
            assertTrue(text(rows, 2, R.id.detail_date).startsWith("2020-09-1"));
            assertTrue(text(rows, 3, R.id.detail_date).startsWith("2020-09-1"));
            // The level-4 row has no text of its own and shows a leave notice built with the room
            // url, Ann.
            assertEquals("Ann has left the room.", text(rows, 4, R.id.detail_text));
            // Row 5 shares its day with row 4, so its date is hidden.
            assertEquals("- mine too", text(rows, 5, R.id.detail_date) + " " + text(rows, 5, R.id.detail_text));

            // Broadcasts for another room, r2, leave the read column at "1".
            broadcast(activity, 3007, "r2");
            broadcast(activity, 3006, "r2");
            assertEquals("1", text(rows, 2, R.id.detail_read));
            broadcast(activity, 3007, "r1");
            broadcast(activity, 3006, "r1");
            // For r1, 3007 switches the read mark to roomdetail_read, and 3006 reloads, which adds
            // a second readMessageAfter.
            assertEquals(activity.getString(R.string.roomdetail_read), text(rows, 2, R.id.detail_read));
            assertEquals(2, errors("readMessageAfter"));

            // Row 3 is the level-2 "yours" row; tapping its photo opens the profile of u9, the
            // room title.
            rows.getChildAt(3).findViewById(R.id.detail_photo).performClick();
            idle(0);
            assertEquals("u9", ((UserProfileFragment) top(activity)).getArguments().getString("bundle.data"));

            SharedPreferences prefs = PrefsHelper.getPrefs(activity);
            // Stopping saves the room id together with 14, the largest message timestamp; the
            // update times are not used for this value.
            controller.pause().stop();
            assertEquals("r1 14", prefs.getString("Saved.Room.Id", null) + " "
                    + prefs.getLong("Saved.Room.SinceId", 0));
            controller.destroy();
            // Destroying the activity removes the saved room id.
            assertFalse(prefs.contains("Saved.Room.Id"));
        } finally {
            AppConfig.debugEnabled = false;
        }
    }
}
