package com.priverix.realtimetalk.webview;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.EnterRoomData;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.RoomState;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserStatusManager;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.fragments.controller.BaseBroadcastReceiver;
import com.priverix.realtimetalk.fragments.controller.RefreshListener;
import com.priverix.realtimetalk.fragments.controller.SwipeRefreshHandler;
import com.priverix.realtimetalk.inapp.InAppBillingManager;
import com.priverix.realtimetalk.service.ApiClient;
import com.priverix.realtimetalk.service.ResultListener;
import com.keyboard.visibility.KeyboardVisibility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomDetailFragment extends WebViewFragment implements SwipeRefreshLayout.OnRefreshListener,
        TextWatcher, View.OnClickListener, RefreshListener {
    private boolean fromNotification = false;
    private int inputLength;
    private boolean sending;
    private boolean scrollLocked;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;
    private LinearLayoutManager layoutManager;
    private RecyclerView messageList;
    private RoomDetailAdapter messageAdapter;
    private Button sendButton;
    private EditText inputField;
    private InputMethodManager inputMethodManager;
    private EnterRoomData enterRoomData;
    private ChatRequester requester;
    private AppLovinAdView bannerAd;
    protected Date displayDate = new Date();

    public RoomDetailFragment() {
        receiver = new MessageReceiver();
    }

    private void updateRoomDetail(ArrayList<RoomState> msgDataList) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "updateRoomDetail(), list: " + msgDataList.size());

        if (messageAdapter != null) {
            if (msgDataList.size() == 0) {
                messageAdapter.addLoadingItem();
            } else {
                messageAdapter.setMessages(msgDataList);
                enableAutoScroll();
                scrollToLastItem();
            }
        }

        hideRefreshing();
    }

    private void updateSendButton() {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "checkSendingMessage()");

        if (sendButton != null) sendButton.setEnabled(!sending && inputLength > 0);
    }

    private void scrollToLastItem() {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "scrollToLastItem()");

        if (!scrollLocked && messageList != null && messageAdapter != null) {
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
            disableAutoScroll();
        }
    }

    private void updateRoomDetailBefore(ArrayList<RoomState> msgDataList) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "updateRoomDetailBefore(), msgDataList: " + msgDataList.size());

        if (messageAdapter != null) {
            if (msgDataList.size() == 0) {
                messageAdapter.addLoadingItem();
            } else {
                messageAdapter.setMessages(msgDataList);

                // setMessages 함수에서 notifyDataSetChanged()가 호출되기 때문에,
                // 예전 아이템으로 보내기 위하여 layoutManager를 수동으로 접근한다
                layoutManager.scrollToPositionWithOffset(msgDataList.size(), 0);
            }
        }

        hideRefreshing();
    }

    private void updateSentChatMessage(boolean isSent) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "updateSentChatMessage(), isSent: " + isSent);

        sending = isSent;
        updateSendButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onCreateView()");

        View rootView = inflater.inflate(R.layout.fg_roomdetail, container, false);

        bannerAd = new AppLovinAdView(AppLovinAdSize.BANNER, getContext());
        LinearLayout bannerContainer = rootView.findViewById(R.id.banner_container);
        bannerContainer.addView(bannerAd);
        bannerAd.loadNextAd();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onCreate()");

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            fromNotification = getArguments().getBoolean("bundle.data2", false);
        }

        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        if (InAppBillingManager.attachActivity(getActivity()).hasAdsFree()) {
            bannerAd.destroy();
        }

        requester = new ChatRequester();
        setToolbarVisible(false);
        hideAdsBanner();

        Resources res = getResources();

        SwipeRefreshLayout swipeView = view.findViewById(R.id.refresh);
        swipeView.setColorSchemeColors(res.getColor(R.color.swiperefresh_color1),
                res.getColor(R.color.swiperefresh_color2), res.getColor(R.color.swiperefresh_color3),
                res.getColor(R.color.swiperefresh_color4));
        swipeView.setSize(SwipeRefreshLayout.LARGE);
        swipeView.setProgressViewOffset(false, 0,
                getResources().getDimensionPixelSize(R.dimen.swiperefresh_topmargin));
        swipeView.setOnRefreshListener(this);
        swipeView.setOnClickListener(this);

        messageList = view.findViewById(R.id.list);
        messageList.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        messageList.setLayoutManager(layoutManager);
        messageAdapter = new RoomDetailAdapter();
        messageList.setAdapter(messageAdapter);

        sendButton = view.findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        sendButton.setEnabled(false);

        inputField = view.findViewById(R.id.text);
        inputField.addTextChangedListener(this);

        pageListener = new SwipeRefreshHandler(swipeView);
        pageListener.setListener(this);
        pageListener.showSwipeRefresh();

        updateEnterRoomData(getArguments());
    }

    protected void hideRefreshing() {
        if (pageListener != null) pageListener.closeSwipeRefreshDefault();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "afterTextChanged()");

        inputLength = s.toString().replaceAll("\\s*", AppConfig.emptyValue).length();
        updateSendButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                if (inputField == null) return;

                String text = inputField.getText().toString();

                if (text.length() > 0) {
                    sending = true;
                    if (requester != null) requester.sendMessage(Uri.encode(text, AppConfig.charset));

                    inputField.setText(AppConfig.emptyValue);
                    inputLength = 0;
                }
                break;
        }
    }

    void hideKeyboard(View v) {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    void enableAutoScroll() {
        scrollLocked = false;
    }

    @Override
    public void onDelayedRequest(Bundle bundle) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "requestDelayed()");

        enableAutoScroll();
        if (requester != null) requester.loadMessagesAfter(0);
        messageAdapter.showNotice();
    }

    @Override
    public void onRefresh() {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onRefresh()");

        enableAutoScroll();
        if (!messageAdapter.hasLoadingItem() && requester != null) {
            requester.loadMessagesBefore(messageAdapter.getFirstSinceId());
        } else {
            pageListener.closeSwipeRefreshDelayed(100L);
        }
    }

    void disableAutoScroll() {
        scrollLocked = true;
    }

    @Override
    public void onDetach() {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onDetach()");

        super.onDetach();
    }

    @Override
    public void onStart() {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onStart()");

        super.onStart();

        NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        sending = false;

        KeyboardVisibility.register(getContext(), new KeyboardVisibility.Listener() {
            @Override
            public void onVisibilityChanged(boolean keyboardVisible) {
                if (keyboardVisible) {
                    scrollToLastItem();
                } else {
                    enableAutoScroll();
                }
            }
        });
    }

    @Override
    public void onResume() {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onResume()");

        super.onResume();
    }

    @Override
    public void onPause() {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onPause()");

        super.onPause();
    }

    @Override
    public void onStop() {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onStop()");

        if (enterRoomData != null) enterRoomData.saveRoom(getActivity(), messageAdapter.getLastSinceId());

        KeyboardVisibility.unregister();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "onDestroyView()");

        showAdsBanner();
        layoutManager = null;

        if (messageAdapter != null) {
            messageAdapter.clearMessages();
            messageAdapter = null;
        }

        if (sendButton != null) {
            sendButton.setOnClickListener(null);
            sendButton = null;
        }

        if (inputField != null) {
            inputField.removeTextChangedListener(this);
            inputField = null;
        }

        inputMethodManager = null;

        if (enterRoomData != null) {
            enterRoomData.clearSavedRoom(getActivity());
            enterRoomData = null;
        }

        requester = null;
        if (bannerAd != null) bannerAd.destroy();
        super.onDestroyView();
    }

    public void updateEnterRoomData(Bundle datas) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "updateEnterRoomData()");

        EnterRoomData roomData = datas.getParcelable("bundle.data");

        if (roomData != null) {
            enterRoomData = roomData;
            UserStatusManager.getInstance(getActivity()).setUserStatus(roomData.getRoomId());

            if (messageAdapter != null) {
                messageAdapter.showNotice();
            }

            if (pageListener != null) {
                pageListener.showSwipeRefresh();
                pageListener.requestDefault();
            }
        }
    }

    public void updateChatMessageAfter(Bundle data) {
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "updateChatMessageAfter()");

        String roomId = data.getString("bundle.data", AppConfig.emptyValue);

        if (enterRoomData != null && requester != null && enterRoomData.getRoomId().equalsIgnoreCase(roomId)) {
            requester.loadMessagesAfter(enterRoomData.getEnterTime());
        }
    }

    public void updateReadMessage(Bundle data) {
        String roomId = data.getString("bundle.data");
        if (AppConfig.debugEnabled) Log.i(RoomDetailFragment.class.getSimpleName(), "updateReadMessage(), roomId: " + roomId);
        if (messageAdapter != null && enterRoomData != null && enterRoomData.getRoomId().equals(roomId)) {
            messageAdapter.setReadCount(0);
        }
    }

    private class MessageReceiver extends BaseBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.debugEnabled) Log.i(MessageReceiver.class.getSimpleName(), "onReceive()");
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

            switch (bundle.getInt("bundle.what")) {
                case 3006:
                    updateChatMessageAfter(bundle);
                    break;
                case 3007:
                    updateReadMessage(bundle);
                    break;
            }
        }
    }

    private class ChatRequester {
        public final String encodedSinceIdKey = "c2luY2VfaWQ=";
        public final String encodedRoomIdKey = "cm9vbV9pZA==";
        public final String encodedListKey = "ZGF0YQ==";

        private ArrayList<RoomState> parseMessages(JSONArray jsonData) throws JSONException {
            int size = jsonData.length();
            if (size == 0) return new ArrayList<>(size);

            JSONObject jsonObj;
            String timestampKey = StringDecoder.decode("");
            String nameKey = StringDecoder.decode("");
            StringDecoder.decode("");
            String messageKey = StringDecoder.decode("");
            String updateTimeKey = StringDecoder.decode("");
            StringDecoder.decode("");
            String countKey = StringDecoder.decode("");
            String outFlagKey = StringDecoder.decode("");
            int outFlagValue;
            RoomState msgValueNode;

            ArrayList<RoomState> list = new ArrayList<>(size);
            String userId = UserTokenStore.getInstance(getActivity()).getUserId();

            for (int i = 0; i < size; i++) {
                jsonObj = jsonData.getJSONObject(i);
                msgValueNode = new RoomState();
                msgValueNode.setTimestamp(jsonObj.getInt(timestampKey));
                msgValueNode.setName(jsonObj.getString(nameKey));
                msgValueNode.setMessage(jsonObj.getString(messageKey));
                msgValueNode.setUpdateTime(jsonObj.getLong(updateTimeKey));
                outFlagValue = jsonObj.getInt(outFlagKey);
                if (outFlagValue == 1) {
                    msgValueNode.setLevel(4);
                } else {
                    // 1: own message, 2: message of the other user
                    msgValueNode.setLevel(userId.compareTo(msgValueNode.getMessage()) == 0 ? 1 : 2);
                }

                if (jsonObj.has(countKey)) {
                    msgValueNode.setCount(jsonObj.getInt(countKey));
                }

                list.add(msgValueNode);
            }

            return list;
        }

        private void updateLastSinceId(ArrayList<RoomState> msgDataList) {
            long sinceId;
            int size = msgDataList.size();

            if (size > 1) {
                Collections.sort(msgDataList, new Comparator<RoomState>() {
                    public int compareRooms(RoomState r1, RoomState r2) {
                        return (int) (r1.getTimestamp() - r2.getTimestamp());
                    }

                    @Override
                    public int compare(RoomState r1, RoomState r2) {
                        return compareRooms(r1, r2);
                    }
                });
                sinceId = msgDataList.get(size - 1).getTimestamp();
            } else {
                sinceId = size > 0 ? msgDataList.get(size - 1).getTimestamp() : 0;
            }

            if (sinceId > enterRoomData.getEnterTime()) {
                enterRoomData.setEnterTime(sinceId);
            }
        }

        public void loadMessagesAfter(long sinceId) {
            if (AppConfig.debugEnabled) Log.i(ChatRequester.class.getSimpleName(), "readMessageAfter(), sinceId: " + sinceId);

            String tokens = String.format("%s&%s=%d&%s=%s",
                    UserTokenStore.getInstance(getActivity()).buildUserTokenQuery(),
                    StringDecoder.decode(""),
                    sinceId,
                    StringDecoder.decode(""),
                    enterRoomData.getRoomId());
            ApiClient.getInstance().post("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3Jvb21fZGV0YWlsLnBocA==",
                    tokens,
                    new ResultListener() {
                        @Override
                        public void onCode(int errorCode) {
                            if (AppConfig.debugEnabled) Log.i(ChatRequester.class.getSimpleName(), "readMessageAfter(), onError(), errorCode: " + errorCode);
                            hideRefreshing();
                        }

                        @Override
                        public void onPayload(JSONObject jsonObj) {
                            if (AppConfig.debugEnabled) Log.i(ChatRequester.class.getSimpleName(), "readMessageAfter(), onSuccesss(), jsonObj: " + jsonObj.toString());

                            String listKey = StringDecoder.decode("");
                            // the room may have been left before the answer came
                            if (enterRoomData != null && jsonObj.has(listKey)) {
                                try {
                                    JSONArray jsonData = jsonObj.getJSONArray(listKey);
                                    ArrayList<RoomState> msgDataList = parseMessages(jsonData);
                                    updateLastSinceId(msgDataList);
                                    updateRoomDetail(msgDataList);
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            hideRefreshing();
                        }
                    });
        }

        public void loadMessagesBefore(long sinceId) {
            if (AppConfig.debugEnabled) Log.i(ChatRequester.class.getSimpleName(), "readMessageBefore(), fristMessageSinceId: " + sinceId);

            String tokens = String.format("%s&%s=%d&%s=%s",
                    UserTokenStore.getInstance(getActivity()).buildUserTokenQuery(),
                    StringDecoder.decode(""),
                    sinceId,
                    StringDecoder.decode(""),
                    enterRoomData.getRoomId());
            ApiClient.getInstance().post("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3Jvb21fZGV0YWlsX2JlZm9yZS5waHA=",
                    tokens,
                    new ResultListener() {
                        @Override
                        public void onCode(int errorCode) {
                            if (AppConfig.debugEnabled) Log.i(ChatRequester.class.getSimpleName(), "readMessageBefore(), onError(), errorCode: " + errorCode);
                            hideRefreshing();
                        }

                        @Override
                        public void onPayload(JSONObject jsonObj) {
                            if (AppConfig.debugEnabled) Log.i(ChatRequester.class.getSimpleName(), "readMessageBefore(), onSuccesss(), jsonObj: " + jsonObj.toString());

                            String listKey = StringDecoder.decode("");
                            // the room may have been left before the answer came
                            if (enterRoomData != null && jsonObj.has(listKey)) {
                                try {
                                    JSONArray jsonData = jsonObj.getJSONArray(listKey);
                                    ArrayList<RoomState> msgDataList = parseMessages(jsonData);
                                    updateRoomDetailBefore(msgDataList);
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            hideRefreshing();
                        }
                    });
        }

        public void sendMessage(final String msg) {
            if (AppConfig.debugEnabled) Log.i(ChatRequester.class.getSimpleName(), "sendChatMessage(), message: " + msg);

            String tokens = String.format("%s&%s=%s&%s=%s",
                    UserTokenStore.getInstance(getActivity()).buildUserTokenQuery(),
                    StringDecoder.decode(""),
                    msg,
                    StringDecoder.decode(""),
                    enterRoomData.getRoomId());
            ApiClient.getInstance().post("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL21zZ19pbnNlcnQucGhw",
                    tokens,
                    new ResultListener() {
                        @Override
                        public void onCode(int errorCode) {
                            if (AppConfig.debugEnabled) Log.i(ChatRequester.class.getSimpleName(), "sendChatMessage(), onError(), errorCode: " + errorCode);
                            updateSentChatMessage(false);
                        }

                        @Override
                        public void onPayload(JSONObject jsonObj) {
                            if (AppConfig.debugEnabled) Log.i(ChatRequester.class.getSimpleName(), "sendChatMessage(), onSuccesss(), jsonObj: " + jsonObj.toString());
                            updateSentChatMessage(false);
                        }
                    });
        }
    }

    class RoomDetailAdapter extends RecyclerView.Adapter {
        private ArrayList<RoomState> messages;

        public RoomDetailAdapter() {
            super();

            messages = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            return messages.get(position).getLevel();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BaseHolder) holder, position);
        }

        public void bindHolder(BaseHolder holder, int position) {
            holder.bind(messages.get(position));
        }

        public void setMessages(ArrayList<RoomState> msgDataList) {
            messages.addAll(msgDataList);
            Collections.sort(messages, new Comparator<RoomState>() {
                public int compareRooms(RoomState r1, RoomState r2) {
                    return (int) (r1.getTimestamp() - r2.getTimestamp());
                }

                @Override
                public int compare(RoomState r1, RoomState r2) {
                    return compareRooms(r1, r2);
                }
            });

            Date date1 = new Date(), date2 = new Date();
            for (int i = messages.size() - 1, j = 0; i > j; i--) {
                RoomState msgValueNode1, msgValueNode2;
                msgValueNode1 = messages.get(i);
                msgValueNode2 = messages.get(i-1);
                date1.setTime(msgValueNode1.getUpdateTime() * 1000);
                date2.setTime(msgValueNode2.getUpdateTime() * 1000);
                if (i == 1 || date1.getYear() != date2.getYear() || date1.getMonth() != date2.getMonth()
                        || date1.getDate() != date2.getDate()) {
                    msgValueNode1.activate();
                } else {
                    msgValueNode1.deactivate();
                }
            }
            notifyDataSetChanged();
        }

        public BaseHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // 1: own message, 2: other's message, 3: notice, 4: user left the room
            switch (viewType) {
                case 1:
                    return new ReadHolder(inflater.inflate(R.layout.item_detail_m, parent, false));

                case 2:
                    return new PhotoHolder(inflater.inflate(R.layout.item_detail_o, parent, false));

                case 3:
                    return new TextHolder(inflater.inflate(R.layout.item_detail, parent, false));

                case 4:
                    return new OutOfRoomHolder(inflater.inflate(R.layout.item_detail_out, parent, false));

                default: // loading item
                    return new BaseHolder(inflater.inflate(R.layout.item_detail_e, parent, false));
            }
        }

        public void setReadCount(int value) {
            boolean dirty = false;

            for (RoomState message : messages) {
                message.setCount(value);
                dirty = true;
            }

            if (dirty) notifyDataSetChanged();
        }

        public void clearMessages() {
            messages.clear();
            notifyDataSetChanged();
        }

        public void showNotice() {
            messages.clear();

            RoomState node = new RoomState(3);
            node.setName(getString(R.string.roomdetail_notice));
            messages.add(node);

            notifyDataSetChanged();
        }

        public void addLoadingItem() {
            messages.add(new RoomState(0));
            notifyDataSetChanged();
        }

        public boolean hasLoadingItem() {
            int size = messages.size();
            boolean found = false;

            for (int i = 0; !found && i < size; i++) {
                if (messages.get(i).getLevel() == 0) {
                    found = true;
                }
            }

            return found;
        }

        public long getFirstSinceId() {
            return messages.size() > 1 ? messages.get(1).getTimestamp() : 0;
        }

        public long getLastSinceId() {
            return messages.size() > 1 ? messages.get(messages.size() - 1).getTimestamp() : 0;
        }
    }

    class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }

        public void bind(RoomState msgDataNode) {}
    }
    class TextHolder extends BaseHolder implements View.OnClickListener {
        protected TextView textView;
        public TextHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.detail_text);
            textView.setOnClickListener(this);
            itemView.findViewById(R.id.detail_container).setOnClickListener(this);
        }

        @Override
        public void bind(RoomState data) {
            if (data == null) return;
            textView.setText(data.getName());
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.detail_container:
                case R.id.detail_text:
                    hideKeyboard(v);
                    break;
            }
        }
    }
    class PhotoHolder extends TextHolder implements View.OnClickListener {
        private TextView dateView, timeView;
        private ImageView photoView;
        public PhotoHolder(View itemView) {
            super(itemView);

            if (timeFormat == null || dateFormat == null) {
                timeFormat = new SimpleDateFormat(getString(R.string.simple_time_fmt), Locale.getDefault());
                dateFormat = new SimpleDateFormat(getString(R.string.simple_date_fmt), Locale.getDefault());
            }

            dateView = itemView.findViewById(R.id.detail_date);
            photoView = itemView.findViewById(R.id.detail_photo);
            photoView.setOnClickListener(this);
            timeView = itemView.findViewById(R.id.detail_time);
        }

        @Override
        public void bind(RoomState msgValueNode) {
            if (msgValueNode == null) return;

            if (enterRoomData.hasUserId()) {
                String thumbUrl = PrefsHelper.getInstance().buildSnViewUrl(getActivity(),
                        enterRoomData.getUserId(), "t");
                if (AppConfig.debugEnabled) Log.i(PhotoHolder.class.getSimpleName(), "setMessageData(), thumbCodeUrl: " + thumbUrl);
                Glide.with(RoomDetailFragment.this)
                        .load(thumbUrl)
                        .placeholder(R.drawable.ic_face_b)
                        .into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource,
                                                        GlideAnimation<? super GlideDrawable> glideAnimation) {
                                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                photoView.setImageDrawable(resource);
                            }
                        });
            } else {
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                photoView.setImageResource(R.drawable.ic_face_b);
            }

            textView.setText(msgValueNode.getName());

            displayDate.setTime(msgValueNode.getUpdateTime() * 1000);
            timeView.setText(timeFormat.format(displayDate));

            if (msgValueNode.isActive()) {
                dateView.setText(dateFormat.format(displayDate));
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() != R.id.detail_photo) {
                super.onClick(v);
                return;
            }

            hideKeyboard(v);
            enableAutoScroll();

            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("bundle.what", 2004);
                bundle.putString("bundle.data", enterRoomData.getRoomTitle());
                bundle.putBoolean("bundle.data2", false);
                bundle.putBoolean("bundle.data3", true);
                bundle.putBoolean("bundle.data4", true);
                listener.deliver(bundle);
            }
        }
    }
    class ReadHolder extends TextHolder {
        private TextView dateView, readView, timeView;
        public ReadHolder(View itemView) {
            super(itemView);

            if (timeFormat == null || dateFormat == null) {
                timeFormat = new SimpleDateFormat(getString(R.string.simple_time_fmt), Locale.getDefault());
                dateFormat = new SimpleDateFormat(getString(R.string.simple_date_fmt), Locale.getDefault());
            }

            dateView = itemView.findViewById(R.id.detail_date);
            readView = itemView.findViewById(R.id.detail_read);
            timeView = itemView.findViewById(R.id.detail_time);
        }

        @Override
        public void bind(RoomState msgValueNode) {
            if (msgValueNode == null) return;

            if (msgValueNode.getCount() == 0) {
                readView.setText(R.string.roomdetail_read);
            } else {
                readView.setText(String.valueOf(msgValueNode.getCount()));
            }
            textView.setText(msgValueNode.getName());

            displayDate.setTime(msgValueNode.getUpdateTime() * 1000);
            timeView.setText(timeFormat.format(displayDate));

            if (msgValueNode.isActive()) {
                dateView.setText(dateFormat.format(displayDate));
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }
    }
    class OutOfRoomHolder extends TextHolder {
        public OutOfRoomHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(RoomState data) {
            if (data == null) return;

            textView.setText(getString(R.string.roomdetail_out_of_room_fmt, enterRoomData.getRoomUrl()));
        }
    }
}
