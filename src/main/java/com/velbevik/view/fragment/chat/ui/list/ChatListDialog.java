/*
 * Lists the chat threads of the main voyage in a full-screen dialog and opens ChatFragment for the
 * one tapped. onCreate finds the signed-in uid and the main voyage id. onStart attaches a listener
 * built from the threads path, the field voyageID and that id; each result rebuilds threads,
 * keeping wall threads and those whose users map has the uid. showThreads then copies their names
 * into the adapter, row for row. onStop calls a() on the stored registration.
 */
package com.velbevik.view.fragment.chat.ui.list;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.d_2;
import com.google.firebase.firestore.e_2;
import com.google.firebase.firestore.i;
import com.google.firebase.firestore.j;
import com.google.firebase.firestore.n;
import com.google.firebase.firestore.r;
import com.lybianspider.guide.libya.R;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.chat.NamedConversation;
import com.velbevik.view.fragment.chat.ui.ChatFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.util.ArrayList;

/**
 * The conversations of the main voyage the signed-in chat user may read: the voyage's group wall
 * and the threads that name the user. A tap opens the conversation.
 */
public class ChatListDialog extends DialogResultHelper {

    /**
     * Kept in the same order as the adapter rows, so a row position picks its thread; cleared and
     * refilled on every result.
     */
    private final ArrayList<NamedConversation> threads = new ArrayList<>();
    /**
     * Holds only the names. It is created in onViewCreated and is null before that, which
     * showThreads checks.
     */
    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    /**
     * Null when there is no main voyage or loading it threw; onStart then shows the empty list
     * without attaching a listener.
     */
    private String voyageId;
    /**
     * Empty when nobody is signed in, so non-wall threads are then shown only if their users map
     * has an empty key.
     */
    private String currentUserId = "";
    /**
     * The result of the listener call in onStart. onStop calls a() on it and sets it to null, so
     * a() is never called on it twice.
     */
    private n registration;

    /**
     * The class name is the tag for both dismissByTag and show; no arguments are passed, because
     * everything is read in onCreate.
     */
    public static void show(FragmentManager fragmentManager) {
        DialogResultHelper.dismissByTag(fragmentManager, ChatListDialog.class.getName());
        ChatListDialog dialog = new ChatListDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fragmentManager, ChatListDialog.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        currentUserId = user != null ? CommonUtils.nullToEmpty(user.a()) : "";
        // A failure to load the voyage is logged and leaves voyageId null.
        try {
            VoyageMenu voyage = VoyageQueries.loadMainVoyage(getDaoService());
            // String.valueOf gives the text form that onStart passes with voyageID.
            voyageId = voyage != null ? String.valueOf(voyage.voyageId) : null;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = (TextView) view.findViewById(R.id.emptyTV);
        ListView listView = (ListView) view.findViewById(R.id.threadsLV);
        // Starts with an empty list; showThreads fills it from threads.
        adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Guards against a tapped row that no longer has a thread after threads was
                // refilled.
                if (position < threads.size()) {
                    // This dialog's voyageId goes along to the chat; the list itself is not
                    // dismissed and stays behind the chat.
                    ChatFragment.showChat(getFragmentManager(), threads.get(position).id, voyageId);
                }
            }
        });
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a voyage no listener is attached, and showThreads shows the empty view at once.
        if (voyageId == null) {
            showThreads();
            return;
        }
        registration = i.a().a("apps/libya_guide_libyan_spider/threads").a("voyageID", voyageId)
                .a(new e_2<r>() {
                    @Override
                    public void a(r snapshot, j e) {
                        // Answers that arrive after the activity is gone are dropped before
                        // threads is touched.
                        if (isActivityGone()) {
                            return;
                        }
                        if (e != null || snapshot == null) {
                            if (e != null) {
                                AppUtils.logException(e, false);
                            }
                            return;
                        }
                        // Cleared on each result, so each result replaces the list instead of
                        // adding to it.
                        threads.clear();
                        for (d_2 document : snapshot.c()) {
                            NamedConversation thread = document.a(NamedConversation.class);
                            // Documents that map to null are skipped.
                            if (thread == null) {
                                continue;
                            }
                            thread.id = document.b();
                            // A user is a member when users has the uid as a key; the value stored
                            // under it is not read.
                            boolean member = thread.users != null && thread.users.containsKey(currentUserId);
                            // Wall threads are shown to everyone, other threads only to members.
                            // For example, a wall thread with no users entry and a thread whose
                            // users holds the uid both appear, while a thread that names only
                            // other users does not.
                            if (thread.wall || member) {
                                thread.name = CommonUtils.isBlank(thread.displayName)
                                        ? getString(R.string.app_name) : thread.displayName;
                                threads.add(thread);
                            }
                        }
                        showThreads();
                    }
                });
    }

    @Override
    public void onStop() {
        // Null when onStart returned early because there was no voyage.
        if (registration != null) {
            registration.a();
            registration = null;
        }
        super.onStop();
    }

    /**
     * Rebuilds the adapter from threads in order and shows the empty view when threads is empty.
     * Before onViewCreated it does nothing, because adapter is still null.
     */
    private void showThreads() {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (NamedConversation thread : threads) {
            adapter.add(thread.name);
        }
        adapter.notifyDataSetChanged();
        if (emptyView != null) {
            emptyView.setVisibility(threads.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
