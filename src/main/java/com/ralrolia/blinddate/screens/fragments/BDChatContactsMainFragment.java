package com.ralrolia.blinddate.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.ChatContactsAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.events.BlockUserEvent;
import com.ralrolia.blinddate.events.OnlineStatusEvent;
import com.ralrolia.blinddate.events.RefreshContactsListEvent;
import com.ralrolia.blinddate.network.models.ChatContact;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The messages screen: two tabs, the normal chat contacts and the blind-date ones, both shown
 * through ChatContactsAdapter. The lists are static because the log-in chain fills them before the
 * screen opens; reloadLists brings them in line with the chat service's contact maps, which the
 * socket keeps up to date. Created with a receiver id (a tapped message notification), the screen
 * opens that member's chat as soon as the contact is known.
 */
public class BDChatContactsMainFragment extends BDFragments implements View.OnClickListener {

    /**
     * Read by ChatContactsAdapter: list type 0 shows normal_contacts, type 2 blind_contacts.
     */
    public static List<ChatContact> normal_contacts = new ArrayList<>();
    public static List<ChatContact> blind_contacts = new LinkedList<>();

    private RecyclerView recyclerView;
    private View layout_no_results;
    private TextView text_1, text_2;
    private ChatContactsAdapter adapter;

    /**
     * 0 for the normal tab, 2 for the blind-date tab, as ChatContactsAdapter takes it.
     */
    private int listType = 0;
    private int adapterType;

    public BDChatContactsMainFragment() {

    }

    /**
     * Kept in the arguments, so a recreated fragment still knows whose chat to open.
     */
    public BDChatContactsMainFragment(String receiverId, boolean isFromBd) {
        Bundle bundle = new Bundle();
        bundle.putString("receiverId", receiverId);
        bundle.putBoolean("isFromBd", isFromBd);
        setArguments(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_contacts_main, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = null;
        layout_no_results = view.findViewById(R.id.layout_error_no_results);
        text_1 = (TextView) view.findViewById(R.id.text_1);
        text_2 = (TextView) view.findViewById(R.id.text_2);
        text_1.setOnClickListener(this);
        text_2.setOnClickListener(this);
        view.findViewById(R.id.button_drawer).setOnClickListener(this);

        setNoResultsText(view, null, getString(R.string.error_no_results_chat_contacts));
        Utils.sendGoogleTracking(getActivity(), "Messages Screen");

        if (getArguments() != null && getArguments().getBoolean("isFromBd", false)) {
            listType = 2;
        }
        changeTabsUI();
        reloadLists();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_1:
                listType = 0;
                changeTabsUI();
                reloadLists();
                break;
            case R.id.text_2:
                listType = 2;
                changeTabsUI();
                reloadLists();
                break;
            case R.id.button_drawer:
                ((BDMainActivity) getActivity()).toggleDrawer();
                break;
        }
    }

    /**
     * Rebuilds both lists from the chat service's maps and redraws the shown tab. A pending
     * receiver's chat is opened once that contact is in its map.
     */
    public void reloadLists() {
        normal_contacts = mergeContacts(normal_contacts, BDChatService.normalContactsMap);
        blind_contacts = mergeContacts(blind_contacts, BDChatService.blindContactsMap);

        if (recyclerView == null) {
            return;
        }
        // The adapter reads the static lists itself; a new one is made only for the other tab.
        if (adapter == null || adapterType != listType) {
            adapter = new ChatContactsAdapter((BDActivity) getActivity(), listType);
            adapterType = listType;
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (countShownContacts(listType == 0 ? normal_contacts : blind_contacts) == 0) {
            recyclerView.setVisibility(View.GONE);
            layout_no_results.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            layout_no_results.setVisibility(View.GONE);
        }

        openReceiverChat();
    }

    /**
     * Keeps the list's order for contacts still in the map, puts the map's new contacts first
     * (newest first) and drops those the map no longer holds, e.g. a blocked member. Contacts that
     * belong to another member's session are left out. Without a map the list stays as it is.
     */
    private static List<ChatContact> mergeContacts(List<ChatContact> list, Map<String, ChatContact> map) {
        if (map == null) {
            return list;
        }
        String myId = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, "");
        Set<String> known = new HashSet<>();
        List<ChatContact> merged = new ArrayList<>();
        for (ChatContact contact : list) {
            String id = contact.getFriend().get_id();
            if (map.containsKey(id) && known.add(id)) {
                merged.add(map.get(id));
            }
        }
        List<ChatContact> added = new ArrayList<>();
        for (ChatContact contact : map.values()) {
            if (!known.contains(contact.getFriend().get_id())
                    && (myId.equalsIgnoreCase(contact.getUser_id()) || myId.equalsIgnoreCase(contact.getFriend_id()))) {
                added.add(contact);
            }
        }
        // Contact times are ISO-8601 UTC strings, so comparing the text orders them by time.
        Collections.sort(added, new Comparator<ChatContact>() {
            @Override
            public int compare(ChatContact a, ChatContact b) {
                String timeA = a.getContact_time() == null ? "" : a.getContact_time();
                String timeB = b.getContact_time() == null ? "" : b.getContact_time();
                return timeB.compareTo(timeA);
            }
        });
        merged.addAll(0, added);
        return merged;
    }

    /**
     * ChatContactsAdapter hides a contact with no messages yet, so only the others count.
     */
    private int countShownContacts(List<ChatContact> contacts) {
        String myId = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, "");
        int count = 0;
        for (ChatContact contact : contacts) {
            int overallCount = contact.getUser_id() != null && contact.getUser_id().equalsIgnoreCase(myId)
                    ? contact.getFromOverallCount() : contact.getToOverallCount();
            if (overallCount != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Opens the chat with the receiver given at creation, once.
     */
    private void openReceiverChat() {
        if (getArguments() == null || getArguments().getString("receiverId") == null) {
            return;
        }
        boolean isFromBd = getArguments().getBoolean("isFromBd", false);
        Map<String, ChatContact> map = isFromBd ? BDChatService.blindContactsMap : BDChatService.normalContactsMap;
        ChatContact contact = map == null ? null : map.get(getArguments().getString("receiverId"));
        if (contact == null) {
            return;
        }
        getArguments().remove("receiverId");

        // The chat opens as from a tapped contact, whose launch shows the view-profile option.
        Utils.openChatActivity(getActivity(), contact.getFriend(), isFromBd, true);
        getActivity().overridePendingTransition(R.anim.anim_slide_left_in, R.anim.anim_slide_right_out);
    }

    /**
     * Highlights the tab of the shown list and resets the other.
     */
    private void changeTabsUI() {
        TextView selected = listType == 0 ? text_1 : text_2;
        TextView other = listType == 0 ? text_2 : text_1;
        selected.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.favorites_tab_selected));
        selected.setTextColor(ContextCompat.getColor(getActivity(), R.color.new_color_tab_selected));
        other.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.favorites_tab_unselected));
        other.setTextColor(ContextCompat.getColor(getActivity(), R.color.new_color_text_white));
    }

    /**
     * Posted by the chat service and the chat screen whenever contacts, counts or presence change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnlineStatusEvent event) {
        reloadLists();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshContactsListEvent event) {
        reloadLists();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BlockUserEvent event) {
        reloadLists();
    }
}
