/*
 * Shows the driver's message threads in a list that loads pageSize threads at a time as the user
 * scrolls, with pull-to-refresh and a popup menu for each thread. Every load begins in reload,
 * which resets the paging state, then fetchThreads, which starts a GetMessageThreads request. The
 * answer comes back as an EventBus event, and the on methods use it to fill the threads list that
 * the adapter shares. Events are handled only between onResume and onPause, and each onResume
 * starts over with a fresh reload. The host activity reports acknowledged threads, deleted threads
 * and new messages through the MessageThreadListener registered in onAttach.
 */
package com.calreren.driverphase2.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.adapters.MessageThreadAdapter;
import com.calreren.driverphase2.events.EventBus;
import com.calreren.driverphase2.events.NetworkEvents;
import com.calreren.driverphase2.models.MessageThread;
import com.calreren.driverphase2.network.GetMessageThreads;
import com.calreren.driverphase2.ui.activities.BaseActionBarActivity;
import com.calreren.driverphase2.ui.activities.HomeActivity;
import com.calreren.driverphase2.ui.activities.TripDetailsActivity;
import com.calreren.driverphase2.utils.MessageHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MessagesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        BaseActionBarActivity.MessageThreadListener {

    private MessageThreadAdapter adapter;
    /**
     * Kept so that a menu still on screen can be dismissed before the next one opens.
     */
    private PopupMenu threadMenu;

    private ListView contentList;
    private View footerHolder;
    private View footerView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Number of threads asked for in each request; a page shorter than this is taken as the last
     * one.
     */
    private int pageSize = 10;
    /**
     * Id of the last thread shown, sent as the paging cursor; 0 means the first page is asked for.
     */
    private long lastThreadId;

    /**
     * Backing list shared with the adapter. It is cleared, filled and trimmed in place, then
     * followed by notifyDataSetChanged, and it is never reassigned.
     */
    private List<MessageThread> threads = new ArrayList<>();
    /**
     * Total reported by the server and shown in the title. Only a non-empty page updates it, so an
     * empty answer keeps the previous value.
     */
    private long threadsTotalCount;

    /**
     * True from a reload until its first answer arrives. Only that answer attaches the scroll
     * listener and reveals the list.
     */
    private boolean initialLoad;
    private boolean hasMorePages = true;
    /**
     * Set while a request is pending so the scroll listener does not start a second one; every
     * answer event clears it.
     */
    private boolean isLoading;

    private final EndlessScrollListener scrollListener = new EndlessScrollListener();

    public static MessagesFragment newInstance(Bundle bundle) {
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
        contentList = (ListView) view.findViewById(R.id.content_holder);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the on methods run only while the fragment is
        // resumed.
        EventBus.register(this);

        supportInvalidateOptionsMenu();
        updateTitle();
        // Each resume starts again from the first page and shows the loading state instead of the
        // old rows.
        reload(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The footer is added only once, after onViewCreated has set contentList. Later, reload
        // and disableLoadMore only switch footerHolder's visibility.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.endless_list_footer, null, false);
        footerHolder = footerView.findViewById(R.id.footer_holder);
        contentList.addFooterView(footerView, null, false);

        swipeRefresh.setOnRefreshListener(this);

        // The adapter wraps the threads list itself, so any change to that list shows after
        // notifyDataSetChanged.
        adapter = new MessageThreadAdapter(getActivity(), threads);
        adapter.setMessageThreadListener(new MessageThreadAdapter.ThreadListener() {
            @Override
            public void onThreadOptionSelected(MessageThread thread, View anchor) {
                showThreadMenu(thread, anchor);
            }

            @Override
            public void onThreadSelected(MessageThread thread) {
                if (getActivity() instanceof BaseActionBarActivity) {
                    ((BaseActionBarActivity) getActivity()).startMessageThreadActivity(thread);
                }
            }
        });

        contentList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host reports acknowledge, delete and new-message events to this fragment; onDetach
        // clears the registration again.
        if (activity instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) activity).setMessageThreadListener(this);
        }

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).setMessageThreadListener(null);
        }

        super.onDetach();
    }

    @Override
    public void onThreadAcknowledged(MessageThread thread) {
        // Only redraws the rows; the list itself is not changed here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onThreadDeleted(MessageThread thread) {
        // remove matches by equals and drops only the first matching thread.
        if (threads.contains(thread)) {
            threads.remove(thread);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNewMessageReceived() {
        // Silent, so the current rows stay on screen until a new first page replaces them.
        reload(true);
    }

    private void updateTitle() {
        String title = getString(R.string.nav_action_messages);

        // With 12 threads in total, " (12)" is appended to the messages label; with 0, the bare
        // label is used.
        if (threadsTotalCount > 0) {
            title += " (" + threadsTotalCount + ")";
        }

        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setTitle(title);
        }
    }

    //region Pull to Refresh Callbacks

    @Override
    public void onRefresh() {
        reload(false);
    }

    //endregion

    //region Data Fetch

    private void reload(boolean silent) {
        // A visible reload clears the rows at once, while a silent one keeps them until the
        // success handler replaces them.
        if (!silent) {
            showContent(false);
            threads.clear();
            adapter.notifyDataSetChanged();
        }

        // Detached so that scrolling the old rows cannot ask for a next page while the first page
        // is loading; the success handler attaches it again.
        contentList.setOnScrollListener(null);

        initialLoad = true;
        hasMorePages = true;
        footerHolder.setVisibility(View.VISIBLE);
        // Resetting the cursor makes fetchThreads ask for the first page and makes its answer
        // replace the rows.
        lastThreadId = 0;

        fetchThreads(silent);
    }

    private void fetchThreads(boolean silent) {
        isLoading = true;

        // Only a first page hides the list. A next page, also one that a silent reload's scroll
        // listener asks for at once, leaves it on screen.
        if (lastThreadId == 0 && !silent) {
            showContent(false);
        }

        // Nothing comes back here; the outcome reaches the on methods below as an event.
        new GetMessageThreads(0L, lastThreadId, pageSize, silent).execute();
    }

    @Subscribe
    public void on(NetworkEvents.GetMessageThreadsSuccess event) {
        // Also stops the spinner of a pull-to-refresh.
        swipeRefresh.setRefreshing(false);
        isLoading = false;

        // A next page asked for before a reload answered again is not the one after the last
        // thread shown any more.
        if (event.content.untilId != 0 && event.content.untilId != lastThreadId) {
            return;
        }

        if (event.content.response.Threads != null && event.content.response.Threads.size() > 0) {
            // The old rows are replaced only now, so a silent reload never shows an empty list. Every
            // first page replaces them, also one answering a reload after an earlier one.
            if (event.content.untilId == 0) {
                threads.clear();
            }

            threads.addAll(event.content.response.Threads);
            adapter.notifyDataSetChanged();

            threadsTotalCount = event.content.response.ThreadsTotalCount;
            updateTitle();

            // This becomes the cursor for the next fetchThreads call. It is set before the scroll
            // listener is attached, as attaching it can ask for the next page at once.
            lastThreadId = event.content.response.Threads.get(event.content.response.Threads.size() - 1).Id;

            // Example with pageSize 10: a page of 7 threads ends paging and hides the footer. A
            // page of 10 on the first load attaches the scroll listener, and on later full pages
            // it is still attached from that first load.
            if (event.content.response.Threads.size() < pageSize) {
                disableLoadMore();
            } else if (initialLoad) {
                contentList.setOnScrollListener(scrollListener);
            }

            // The sound plays only for a silent load, such as the one onNewMessageReceived starts,
            // and only when that load returned threads.
            if (event.content.isSilent && getActivity() instanceof BaseActionBarActivity) {
                ((BaseActionBarActivity) getActivity()).playNotificationSound();
            }
        } else {
            // An empty page also ends paging, so an empty page after a full one hides the footer.
            disableLoadMore();
        }

        // Checked on every answer, empty ones included, against the last total reported.
        if (threadsTotalCount == 0) {
            showEmpty(true);
        }

        // Only the first answer to a visible reload reveals the list; later pages and silent
        // reloads leave its visibility alone.
        if (initialLoad && !event.content.isSilent) {
            showContent(true);
        }

        // Cleared so that later pages neither attach the scroll listener again nor call
        // showContent.
        initialLoad = false;
    }

    @Subscribe
    public void on(NetworkEvents.GetMessageThreadFailure event) {
        // Unlike a success, a failure leaves the cursor, the rows and the scroll listener as they
        // were.
        swipeRefresh.setRefreshing(false);
        isLoading = false;

        if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) getActivity()).showErrorMessage(event.content);
        }
    }

    @Subscribe
    public void on(NetworkEvents.NetworkFailure event) {
        // A page lost to a network error is asked for again on the next scroll; the activity
        // shows the error.
        swipeRefresh.setRefreshing(false);
        isLoading = false;
    }

    //endregion

    //region UI Helpers

    private void disableLoadMore() {
        // Only reload undoes this, by setting hasMorePages and showing the footer again.
        hasMorePages = false;
        contentList.setOnScrollListener(null);
        footerHolder.setVisibility(View.GONE);
    }

    //endregion

    //region Thread Menu

    private void showThreadMenu(final MessageThread thread, View anchor) {
        // Only one thread menu is shown at a time.
        if (threadMenu != null) {
            threadMenu.dismiss();
        }

        threadMenu = new PopupMenu(getActivity(), anchor);

        // Acknowledge is offered only for unread threads, and details and delete only for threads
        // with a trip, so a read thread with no trip gets an empty menu.
        if (!MessageHelper.isThreadRead(thread)) {
            threadMenu.getMenu().add(0, 101, 0, getString(R.string.msg_action_ack));
        }

        if (MessageHelper.isTripAttached(thread)) {
            threadMenu.getMenu().add(0, 103, 0, getString(R.string.msg_action_detail));
            threadMenu.getMenu().add(0, 102, 0, getString(R.string.msg_action_delete));
        }

        threadMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();

                // The ids match those given to the items above. True marks a click as handled; any
                // other id returns false.
                if (id == 101) {
                    if (getActivity() instanceof BaseActionBarActivity) {
                        ((BaseActionBarActivity) getActivity()).acknowledgeThread(thread);
                    }

                    return true;
                } else if (id == 102) {
                    // Archiving runs only after the user confirms, and canceling does nothing.
                    if (getActivity() instanceof BaseActionBarActivity) {
                        ((BaseActionBarActivity) getActivity()).
                                showConfirmDialog(getString(R.string.confirm_thread_delete), new BaseActionBarActivity.ConfirmDialogListener() {
                                    @Override
                                    public void onConfirmed() {
                                        ((BaseActionBarActivity) getActivity()).archiveThread(thread);
                                    }

                                    @Override
                                    public void onCanceled() {

                                    }
                                });
                    }

                    return true;
                } else if (id == 103) {
                    // Passes the thread's trip id and trip code under the id_trip and trip_code
                    // keys.
                    Bundle bundle = new Bundle();
                    bundle.putLong("id_trip", thread.TripId);
                    bundle.putString("trip_code", thread.TripCode);
                    Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return true;
                }

                return false;
            }
        });

        threadMenu.show();
    }

    //endregion

    //region Pagination

    class EndlessScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when three or fewer rows lie past the last visible one. Example: 10 threads
            // plus the footer give totalItemCount 11, and with 6 rows visible from position 2, 11
            // - 6 = 5 <= 2 + 3, so the next page is asked for. hasMorePages and isLoading stop
            // repeat requests while one is pending or after the last page.
            if (hasMorePages && !isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 3)) {
                fetchThreads(false);
            }
        }
    }

    //endregion
}
