/*
 * Runs contact, organization, chat room and message searches off the calling thread and hands the
 * merged results back to it. startQuery packs the input into a WorkerArgs and posts it, with the
 * token as the message code, to a WorkerHandler on a background looper shared by every instance.
 * The worker picks search strategies by the token's bits, stores the list in WorkerArgs.result and
 * posts the same WorkerArgs back to this handler. handleMessage then passes the result to
 * onQueryComplete. Because this class is itself a Handler, that reply runs on the looper of the
 * thread that constructed the searcher.
 */
package com.renlelia.qixin.search;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.aidl.ICoreService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UniversalSearcher extends Handler {
    private static final String TAG = UniversalSearcher.class.getSimpleName();
    /**
     * The only arg1 value that triggers a search; a message with any other value is echoed back
     * with no result and never reaches onQueryComplete.
     */
    private static final int EVENT_ARG_QUERY = 1;

    /**
     * Tokens are bit masks over the BIT_ constants below and also serve as the message code; 0x0d
     * = BIT_VCARD | BIT_PUBLIC_ACCOUNT | BIT_CHATROOM.
     */
    public static final int TOKEN_FORWARD_QUERY = 0x0000000d;
    /**
     * 0x3f sets all six bits 0..5, so every strategy in search runs; BIT_T9KEY is not set.
     */
    public static final int TOKEN_ALL_QUERY = 0x0000003f;

    /**
     * BIT_T9KEY plus BIT_VCARD and BIT_LOCAL_CONTACT, 64 + 3 = 67; search tests only bits 0..5,
     * but the whole token is passed on to the organization and local contact strategies.
     */
    public static final int TOKEN_DIALPAD_QUERY = (1 << 6) | 3;

    /**
     * 0x0f covers vCard, local contact, public account and chat room, without the two message
     * bits.
     */
    public static final int TOKEN_CONTACT_QUERY= 0x0000000f;

    /**
     * The worker compares the token to this by equality: an exact match re-sorts the merged list
     * newest first, while other tokens carrying these bits keep group order.
     */
    public static final int TOKEN_MESSAGE_QUERY = (1 << 4) | (1 << 5);

    public static final int TOKEN_LOCAL_CONTACT_QUERY = 0x00000002;

    public static final int BIT_VCARD = 1;
    public static final int BIT_LOCAL_CONTACT = (1 << 1);
    public static final int BIT_PUBLIC_ACCOUNT = (1 << 2);
    public static final int BIT_CHATROOM = (1 << 3);
    public static final int BIT_HISTORY_MESSAGE = (1 << 4);
    public static final int BIT_FILE_MESSAGE = (1 << 5);
    public static final int BIT_T9KEY = (1 << 6);

    /**
     * Bit 16 lies outside the BIT_ range; the worker compares the token to it by equality and
     * sends it to searchCertainOrg, which needs no resolver.
     */
    public static final int TOKEN_CERTAIN_ORGANIZATION_QUERY = (1 << 16);

    public static final int TOKEN_PICKMEMBER_ROOM = 1;
    public static final int TOKEN_PICKMEMBER_CONF = 3;
    public static final int TOKEN_PICKMEMBER_ORG = 3;
    /**
     * One worker looper for every instance in the process, created by the first constructor call;
     * queries from all searchers therefore run one at a time on that thread.
     */
    private static Looper sLooper = null;
    /**
     * Organization id for TOKEN_CERTAIN_ORGANIZATION_QUERY; the worker reads this field when it
     * handles the message, not when the message is posted.
     */
    private String mTId = null;

    private Handler mWorkerThreadHandler;
    private Context mContext;
    /**
     * Held weakly: if the resolver has been collected by the time the worker runs, the query ends
     * with no reply; if only the service is gone, just the local contact step is skipped.
     */
    private WeakReference<ContentResolver> mWeakResolver;
    private WeakReference<ICoreService> mWeakCoreService;


    /**
     * This leaves both weak references null. Any token other than TOKEN_CERTAIN_ORGANIZATION_QUERY
     * then finds no resolver on the worker, and no reply is posted.
     */
    public UniversalSearcher(Context context) {
        mContext = context;

        // Locks on AsyncQueryHandler.class so that threads constructing searchers at the same time
        // start only one worker thread.
        synchronized (AsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();

                sLooper = thread.getLooper();
            }
        }

        mWorkerThreadHandler = createHandler(sLooper);
    }

    /**
     * The caller must keep the resolver and service reachable elsewhere, since only weak
     * references are stored here.
     */
    public UniversalSearcher(Context context, ContentResolver cr, ICoreService service) {
        mWeakResolver = new WeakReference<ContentResolver>(cr);
        mWeakCoreService = new WeakReference<ICoreService>(service);
        mContext = context;

        synchronized (AsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();

                sLooper = thread.getLooper();
            }
        }

        mWorkerThreadHandler = createHandler(sLooper);
    }

    /**
     * Create a Handler to run on the created <code>Looper</code>.
     * 
     * @param looper create the asynchronous handler on this Looper
     */
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * Used to cancel a query in progress.
     * 
     * <p>
     * This method removes messages that have been queued for an upcoming
     * query, but it cannot stop a query which is already executing.
     * 
     * @param token the token used to distinguish this query. All queries with
     *            the same token will be cancelled.
     */
    public final void cancelOperation(int token) {
        // Only worker messages whose what equals the token are removed; a reply already posted
        // back to this handler still reaches onQueryComplete.
        mWorkerThreadHandler.removeMessages(token);
    }

    /**
     * Returns at once; the result arrives later in onQueryComplete with the same token and the
     * input as cookie, and an empty input still produces a reply with an empty list.
     */
    public void startQuery(int token, String input) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_QUERY;
        WorkerArgs args = new WorkerArgs();
        // The reply is posted to this instance, so onQueryComplete runs on the thread this
        // searcher was created on.
        args.handler = this;
        args.cookie = input;
        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Query for Certain Organization
     */
    public void startQuery(int token, String input, String tId) {
        mTId = tId;
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_QUERY;
        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.cookie = input;
        msg.obj = args;
        mWorkerThreadHandler.sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        WorkerArgs args = (WorkerArgs) msg.obj;
        // what carries the original token and arg1 the event, both copied into the reply by the
        // worker.
        int token = msg.what;
        int event = msg.arg1;
        switch (event) {
            case EVENT_ARG_QUERY:
                // result is the List<SearchUpshot> built by the worker, empty when the input was
                // empty.
                onQueryComplete(token, args.cookie, args.result);
                break;
            default:
                break;
        }
    }

    /**
     * Called when an asynchronous query is completed.
     * 
     * @param token the token to identify the query, passed in from
     *            {@link #startQuery}.
     * @param cookie the cookie object that's passed in from
     *            {@link #startQuery}.
     * @param result the results of the query.
     */
    protected void onQueryComplete(int token, Object cookie, Object result) {
        // Empty
    }

    /**
     * Handler running on a different thread to do the performing of the query
     * and update the results in memory.
     */
    protected class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int token = msg.what;
            int event = msg.arg1;
            WorkerArgs args = (WorkerArgs) msg.obj;
            String inputed = (String) args.cookie;
            switch (event) {
                case EVENT_ARG_QUERY: {
                    // Resets the matcher's shared timing counter so the log line below reports
                    // only this query.
                    SearchMatcher.time_count1 = 0;
                    List<SearchUpshot> upshots = new ArrayList<SearchUpshot>();
                    if (token == TOKEN_CERTAIN_ORGANIZATION_QUERY) {
                        searchCertainOrg(mContext, inputed, upshots, mTId);
                    } else {
                        ContentResolver resolver = mWeakResolver != null ? mWeakResolver.get() : null;
                        if (resolver != null) {
                            // Appends results group by group in the fixed order used inside
                            // search.
                            search(token, resolver, inputed, upshots);
                            // 历史消息通过时间戳排序
                            if (token == TOKEN_MESSAGE_QUERY) {
                                // Sorts across history and file results together; the sort is
                                // stable, so items with equal or null timestamps keep their group
                                // order.
                                Collections.sort(upshots, mUpshotsComparatorByTimeStamp);
                            }
                        } else
                            break;
                    }
                    // The list, possibly empty, travels back in the same WorkerArgs object.
                    args.result = upshots;
                    Log.d(TAG, "Similay spend:" + SearchMatcher.time_count1);
                }
                // The query case has no break, so after storing the result control falls through
                // here to post the reply; other events are echoed back unchanged.
                default: {
                    // Tell the handler that the query is complete
                    Message reply = args.handler.obtainMessage(token);
                    reply.obj = args;
                    reply.arg1 = event;
                    reply.sendToTarget();
                }
            }
        }

        /**
         * Runs each strategy whose bit is set and appends its results in the order
         * vCard/organization, local contact, public account, chat room, history message, file
         * message. For token 0x0d only the first, third and fourth run. Empty keywords add
         * nothing.
         */
        private void search(int token, ContentResolver resolver, String keywords
                , List<SearchUpshot> upshots) {
            if (TextUtils.isEmpty(keywords)) {
                return;
            }
            long t1 = System.currentTimeMillis();

            if ((token & BIT_VCARD) != 0) {
                // Receives the whole token, including bits such as BIT_T9KEY that search itself
                // does not test.
                ISearchStrategy strategy = new OrgnizationSearch(mContext, resolver, token);
                List<SearchUpshot> tmp = strategy.find(keywords);
                if (tmp != null) {
                    // Each group is sorted on its own before being appended, so groups never
                    // interleave; match values 0.8 and 0.3 come out as 0.3, 0.8.
                    Collections.sort(tmp, mUpshotsComparator);
                    upshots.addAll(tmp);
                }
            }

            if ((token & BIT_LOCAL_CONTACT) != 0) {
                ICoreService coreService = mWeakCoreService.get();
                // Skipped without error when the service has been collected; the other groups
                // still run.
                if (coreService != null) {
                    ISearchStrategy strategy = new LocalContactSearch(mContext, resolver, token);
                    List<SearchUpshot> tmp = strategy.find(keywords);
                    if (tmp != null) {
                        Collections.sort(tmp, mUpshotsComparator);
                        upshots.addAll(tmp);
                    }
                }
            }

            if ((token & BIT_PUBLIC_ACCOUNT) != 0) {
                ISearchStrategy strategy = new PublicAccountSearch(mContext, resolver);
                List<SearchUpshot> tmp = strategy.find(keywords);
                if (tmp != null) {
                    // Public account, history and file results keep the order their strategy
                    // returned.
                    upshots.addAll(tmp);
                }
            }

            if ((token & BIT_CHATROOM) != 0) {
                ISearchStrategy strategy = new ChatRoomSearch(resolver);
                List<SearchUpshot> tmp = strategy.find(keywords);
                if (tmp != null) {
                    Collections.sort(tmp, mUpshotsComparator);
                    upshots.addAll(tmp);
                }
            }

            if ((token & BIT_HISTORY_MESSAGE) != 0) {
                ISearchStrategy strategy = new HistoryMsgSearch(resolver, mContext);
                List<SearchUpshot> tmp = strategy.find(keywords);
                if (tmp != null) {
                    upshots.addAll(tmp);
                }
            }

            if ((token & BIT_FILE_MESSAGE) != 0) {
                ISearchStrategy strategy = new FileMsgSearch(resolver, mContext);
                List<SearchUpshot> tmp = strategy.find(keywords);
                if (tmp != null) {
                    upshots.addAll(tmp);
                }
            }

            Log.d(TAG, "searchAll expand time :" + (System.currentTimeMillis() - t1));
        }

        /**
         * Searches within organization tId without a resolver; empty keywords leave upshots empty,
         * and found items are sorted by match value.
         */
        private void searchCertainOrg(Context context, String keyWords
                , List<SearchUpshot> upshots, String tId) {
            if (TextUtils.isEmpty(keyWords)) {
                return;
            }
            long t1 = System.currentTimeMillis();

            CertainOrgnizationSearch strategy = new CertainOrgnizationSearch(context);
            List<SearchUpshot> tmp = strategy.find(keyWords, tId);
            if (tmp != null) {
                Collections.sort(tmp, mUpshotsComparator);
                upshots.addAll(tmp);
            }

            Log.d(TAG, "Query expand time :" + (System.currentTimeMillis() - t1));
        }

        /**
         * Ascending by getMatchValue, lower values first; because > and < are used, a NaN compares
         * equal to every value.
         */
        private Comparator<SearchUpshot> mUpshotsComparator = new Comparator<SearchUpshot>() {

            @Override
            public int compare(SearchUpshot lhs, SearchUpshot rhs) {
                float value1 = lhs.getMatchValue();
                float value2 = rhs.getMatchValue();

                return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
            }
        };

        /**
         * Negates compareTo to order by timestamp descending; if either timestamp is null the pair
         * counts as equal.
         */
        private Comparator<SearchUpshot> mUpshotsComparatorByTimeStamp = new Comparator<SearchUpshot>() {

            @Override
            public int compare(SearchUpshot lhs, SearchUpshot rhs) {
                if (lhs.getTimeStamp() != null && rhs.getTimeStamp() != null) {
                    return -lhs.getTimeStamp().compareTo(rhs.getTimeStamp());
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * This class contains the input parameters used in
     * startQuery,and the result of query.
     */
    protected static final class WorkerArgs {
        /**
         * 用于回调的Handler，通过此handler来回调查询操作.
         */
        public Handler handler;

        /**
         * 用于传参的变量.
         */
        public Object cookie;

        /**
         * 当执行查询EVENT_ARG_QUERY完成后，将查询的结果放到result中去。
         */
        public Object result;
    }
}
