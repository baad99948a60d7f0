/*
 * Runs a keyword search through a UniversalSearcher and lists the results, switching to an
 * empty-state view when nothing matches. The host passes text to startSearch, which trims and
 * lower-cases it and then either clears the adapter or starts a query tagged 65536 with the
 * tenement id. onQueryComplete gives the adapter the result list together with the keyword.
 * Tapping a result opens a screen chosen by its type, and tapping the empty view tells the host,
 * which must implement SearchListener, to end the search. The core service arrives as a binder
 * argument on API 18 and above, or through setCoreService below that.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.AXinVcardActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.PersonalVcardActivity;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.utils.Utils;

import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class SearchFragment extends JeFragment {

    private static final String TAG = SearchFragment.class.getSimpleName();

    private static final String TENEMENT_ID = "tenement_id";
    private static final String CORE_SERVICE = "core_service";

    private ICoreService mCoreService;
    private View mView;
    private RelativeLayout mSearchEmptyLayout;  //无搜索结果时显示
    private ListView mSearchListView;           //搜索结果

    private String mTenementId = "";

    private SearchUpshotAdapter mSearchUpshotAdapter = null;
    /**
     * Created in initViews with its completion callback overridden, so it must exist before
     * startSearch is called.
     */
    private UniversalSearcher mUniversalSearcher;

    public static SearchFragment newInstance(ICoreService coreService, String tenementId) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TENEMENT_ID, tenementId);
        if (Build.VERSION.SDK_INT >= 18) {
            bundle.putBinder(CORE_SERVICE, coreService.asBinder());
        } else {
            searchFragment.setCoreService(coreService);
        }
        searchFragment.setArguments(bundle);
        return searchFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_search, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            mTenementId = getArguments().getString(TENEMENT_ID);
            if (Build.VERSION.SDK_INT >= 18) {
                mCoreService = ICoreService.Stub.asInterface(getArguments().getBinder(CORE_SERVICE));
            }
        }
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mSearchEmptyLayout = (RelativeLayout) getViewById(mView, R.id.search_empty_layout);
        mSearchListView = (ListView) getViewById(mView, R.id.search_listview);
        mSearchUpshotAdapter = new SearchUpshotAdapter(getActivity(), mCoreService);
        mSearchListView.setAdapter(mSearchUpshotAdapter);
        mUniversalSearcher = new UniversalSearcher(getActivity()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Object result) {
                super.onQueryComplete(token, cookie, result);
                // A null result leaves both views as they were. Only token 65536, the one
                // searchByInput uses, is handled.
                if (result != null) {
                    switch (token) {
                        case 65536: {
                            List<SearchUpshot> searchUpshotList = (List<SearchUpshot>) result;
                            // An empty list hides the result list and shows the empty layout, and
                            // the reverse for any hits.
                            mSearchListView.setVisibility((searchUpshotList == null || searchUpshotList.isEmpty()) ? View.GONE : View.VISIBLE);
                            mSearchEmptyLayout.setVisibility((searchUpshotList == null || searchUpshotList.isEmpty()) ? View.VISIBLE : View.GONE);
                            // The cookie is the keyword given to startQuery, so the adapter
                            // receives the term the results belong to.
                            mSearchUpshotAdapter.setSearchUpshot((String) cookie, searchUpshotList);
                            // Drops any message still queued on this handler under the same token.
                            removeMessages(token);
                            break;
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        // Tapping the empty-state area asks the host to leave search mode.
        mSearchEmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionObject != null)
                    mActionObject.onFinishSearch();
            }
        });
        mSearchListView.setOnItemClickListener(mSessionQueryItemClickListener);
        // Long-press is explicitly disabled for results.
        mSearchListView.setOnItemLongClickListener(null);
    }

    private AdapterView.OnItemClickListener mSessionQueryItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Routes by result type. Type 2 opens the personal vcard with the result string as the
            // phone number. Type 1 opens the user's own name card or the office vcard. Type 7
            // opens the customer-service card or a type-4 chat. Type 4 opens a type-2 chat. Any
            // other type does nothing.
            SearchUpshot upshot = (SearchUpshot) adapterView.getItemAtPosition(position);
            if (upshot != null) {
                if (upshot.getUpshotType() == 2) {
                    Intent intent = new Intent(getActivity(), PersonalVcardActivity.class);
                    intent.putExtra("jid", upshot.getJid());
                    intent.putExtra("phonenum", upshot.getUpshotString());
                    getActivity().startActivity(intent);
                } else if (upshot.getUpshotType() == 1) {
                    Intent intent = null;
                    try {
                        // Compares bare addresses against the signed-in user, which is read over
                        // the service binder.
                        if (StringUtils.parseBareAddress(upshot.getJid()).equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
                            intent = new Intent(getActivity(), MyNameCardActivity.class);
                        } else {
                            intent = new Intent(getActivity(), OfficeVcardActivity.class);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("jid", upshot.getJid());
                    getActivity().startActivity(intent);
                } else if (upshot.getUpshotType() == 7) {
                    if (StringUtils.parseBareAddress(upshot.getJid()).contains("customerservice@jepublic")) {
                        Intent intent = new Intent(getActivity(), AXinVcardActivity.class);
                        intent.putExtra("jid", upshot.getJid());
                        startActivity(intent);
                    } else {
                        Utils.startChat(getActivity(), ChatActivity.class, upshot.getJid(), upshot.getName(), 4);
                    }
                } else if (upshot.getUpshotType() == 4) {
                    Utils.startChat(getActivity(), ChatActivity.class, upshot.getJid(), upshot.getName(), 2);
                }
            }

        }
    };

    public interface SearchListener {
        void onFinishSearch();
    }

    public SearchListener mActionObject = null;

    @Override
    public void onAttach(Activity activity) {
        // Attaching to a host that does not implement SearchListener fails with
        // ClassCastException.
        if (activity instanceof SearchListener)
            mActionObject = (SearchListener) activity;
        else
            throw new ClassCastException();
        super.onAttach(activity);
    }

    /**
     * Has an effect only below API 18. On newer versions the binder argument supplies the service.
     */
    public void setCoreService(ICoreService coreService) {
        if (Build.VERSION.SDK_INT < 18) {
            mCoreService = coreService;
        }
    }

    public void startSearch(String searchContent) {
        searchByInput(searchContent);
    }

    /**
     * Empties the result list before a new search starts.
     */
    public void beforeSearch() {
        mSearchUpshotAdapter.setSearchUpshot(null, null);
    }

    private void searchByInput(String key) {
        // Locale.ENGLISH keeps lower-casing independent of the device locale. Input made only of
        // whitespace becomes empty and clears the results rather than querying.
        String keyword = key.trim().toLowerCase(Locale.ENGLISH);
        if (keyword.length() == 0) {
            mSearchUpshotAdapter.setSearchUpshot(null, null);
        } else {
            // 65536 is the token onQueryComplete checks, and the keyword travels as the cookie.
            mUniversalSearcher.startQuery(65536, keyword, mTenementId);
        }
    }
}
