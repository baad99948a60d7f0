/*
 * Shows one tenement's department hierarchy as a collapsible tree and passes department selection
 * on to a sibling contact fragment. newInstance stores the tenement id and gid in the arguments.
 * On API 18 and later the core service also travels in the arguments as a binder; below that it is
 * set straight on the instance. onActivityCreated calls loadData, which builds an in-memory tree
 * from the helper's department map with each node's depth found by walking parent ids, and then
 * initViews attaches the adapter. A node click or orgUpdate notifies the host, which must
 * implement DepartmentListener, and restarts the loader of the fragment tagged
 * "orgContactfragment".
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.service.Department;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.OrganizationTreeAdapter;

import java.util.List;
import java.util.Map;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeConfigurationException;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class DepartFragment extends JeFragment {
	private static final String TAG = OrgContactfragment.class.getSimpleName();
	/**
	 * Looked up by tag on first use and then cached.
	 */
	private OrgContactfragment mOrgContactfragment;

	private static final String TENEMENT_ID = "tenement_id";
	private static final String GID ="gid";
	private static final String CORE_SERVICE = "core_service";

	private String mGid = "";
	private String mTenementId = "";


	private View mView;
	private ICoreService mCoreService;
	private TreeViewList mTreeView;

	// 可展开树形列表适配器
	private OrganizationTreeAdapter mTreeAdapter;

	/**
	 * The level-0 department, used as the root by getAllChildren and by orgUpdate. If several
	 * departments have level 0, the last one in map iteration order is kept.
	 */
	private Department mDefalutDepartment;

	private TreeStateManager<Department> mTreeManager = null;
	/**
	 * Looked up by parent id, so its keys are department ids.
	 */
	private Map<String, Department> departMap; // 部门树

	public DepartmentListener myActionObject = null;

	/**
	 * 单位节点的监听事件
	 */
	private OrganizationTreeAdapter.OnClickListener mOnClickListener = new OrganizationTreeAdapter.OnClickListener() {

		@Override
		@SuppressWarnings("unchecked")
		public void onItemClick(View view, Object id,
					int handleChildViewClickId) {
			// The adapter passes the clicked Department itself as the id.
			Department parent = (Department) id;
			TreeNodeInfo<Department> parentInfo = mTreeManager
					.getNodeInfo(parent);

			// For a leaf, the adapter is reattached and the scroll position is restored.
			if (!parentInfo.isWithChildren()) {
				int selection = mTreeView.getFirstVisiblePosition();

				mTreeView.setAdapter(mTreeAdapter);
				mTreeView.setSelection(selection);
			}

			// The tree id becomes the "where" argument of the contact search.
			String treeID = parentInfo.getId().getID();
			departmentSearch(parent, treeID);
		}
	};

	public static DepartFragment newInstance(ICoreService coreService, String tenementId, String gid) {
		DepartFragment fragment = new DepartFragment();
		Bundle args = new Bundle();
		args.putString(TENEMENT_ID, tenementId);
		args.putString(GID, gid);

		// Bundle.putBinder exists only from API 18, so older versions keep the service in a field
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			args.putBinder(CORE_SERVICE, coreService.asBinder());
		} else {
			fragment.setCoreService(coreService);
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public DepartFragment(){ }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				       Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_depart, container, false);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getArguments() != null) {
			mTenementId = getArguments().getString(TENEMENT_ID);
			mGid = getArguments().getString(GID);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// Below API 18, mCoreService is only what setCoreService stored.
				mCoreService = ICoreService.Stub.asInterface(getArguments().getBinder(CORE_SERVICE));
			}
		}

		// loadData must come first, because initViews uses the adapter and tree manager that
		// loadData creates.
		loadData();
		initViews();
	}

	@Override
	protected void initViews() {
		mTreeView = (TreeViewList) getViewById(mView, R.id.official_tree_list);
		mTreeAdapter.setOnClickListener(mOnClickListener);
		mTreeView.setAdapter(mTreeAdapter);
		mTreeManager.collapseChildren(null);
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws before super.onAttach if the host does not implement DepartmentListener.
		if (!(activity instanceof DepartmentListener))
			throw new ClassCastException();
		myActionObject = (DepartmentListener) activity;
		super.onAttach(activity);
	}

	public void setCoreService(ICoreService coreService) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mCoreService = coreService;
		}
	}

	/**
	 * Appends the ids of all descendants depth-first, without the node itself; null starts from
	 * the default root. For example, root R with child A, and A with child B, gives [A, B].
	 */
	public void getAllChildren(Object selectTreeNode, List<String> deps) {
		if (selectTreeNode == null) {
			// 全部：即根节点
			List<Department> departMent = mTreeManager
					.getChildren(mDefalutDepartment);

			for (Department depart : departMent) {
				deps.add(depart.getID());
				getAllChildren(depart, deps);
			}
		} else {
			List<Department> departMent = mTreeManager
					.getChildren((Department) selectTreeNode);

			for (Department depart : departMent) {
				deps.add(depart.getID());
				getAllChildren(depart, deps);
			}
		}
	}

	public void departmentSearch(Department selectedDepart, String dep) {
		if (myActionObject != null)
			myActionObject.onChangeDepartment();

		Bundle args = new Bundle();
		args.putString("where", dep);

		if (mOrgContactfragment == null) {
			mOrgContactfragment = (OrgContactfragment) getFragmentManager().findFragmentByTag("orgContactfragment");
		}
		if (mOrgContactfragment != null) {
			mOrgContactfragment.restartLoader(selectedDepart, args);
		}
	}

	/**
	 * Rebuilds the tree, collapses it and simulates a click on row 0, ignoring any exception, then
	 * searches from the root with "default".
	 */
	public void orgUpdate() {
		if (departMap != null)
			departMap.clear();

		loadData();
		if (mTreeView != null) {
			mTreeView.setAdapter(mTreeAdapter);
		}

		if (mTreeAdapter != null) {
			mTreeAdapter.setOnClickListener(mOnClickListener);
		}

		if (mTreeManager != null) {
			mTreeManager.collapseChildren(null);
			try {
				mTreeAdapter.handleItemClick(mTreeView, mTreeAdapter.getTreeId(0), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		departmentSearch(mDefalutDepartment, "default");
	}

	/**
	 * 加载所有组数据
	 */
	public void loadData() {
		try {
			// 建立树模型
			mTreeManager = new InMemoryTreeStateManager<Department>();

			TreeBuilder<Department> treeBuilder = new TreeBuilder<Department>(mTreeManager);
			// Deepest level seen, starting at -1, so an empty map gives the adapter 0 levels.
			int levelNumber = -1;

			// 目录树数据
			this.departMap = DepartmentHelper.getHelperInstance(getActivity()).getTenementDepartTree(mTenementId);

			// Nodes are added in map iteration order; a node whose level does not fit the previous
			// node raises TreeConfigurationException and is skipped.
			for (Map.Entry<String, Department> e : departMap.entrySet()) {
				try {
					Department myDepartment = (Department) e.getValue();

					int level = getDerpatLevelByDepartment(myDepartment);

					if (level == 0) {
						mDefalutDepartment = myDepartment;
					}

					levelNumber = Math.max(level, levelNumber);

					treeBuilder.sequentiallyAddNextNode(myDepartment, level);
				} catch (TreeConfigurationException ex) {
					ex.printStackTrace();
				}
			}

			// The adapter needs a count of levels, so 1 is added to the deepest index; depths 0 to
			// 2 give 3.
			mTreeAdapter = new OrganizationTreeAdapter(getActivity(),
					mTreeManager, levelNumber + 1);

		} catch (Exception e) {
			e.printStackTrace();
			// On any other failure an empty tree with zero levels is used, so initViews still
			// finds an adapter.
			mTreeManager = new InMemoryTreeStateManager<Department>();
			mTreeAdapter = new OrganizationTreeAdapter(getActivity(),
					mTreeManager, 0);
		}
	}

	/**
	 * Counts ancestors by following parent ids until one is missing from the map. A department
	 * whose parent is absent is level 0, and its child is level 1.
	 */
	protected int getDerpatLevelByDepartment(Department myDepartment) {
		int level = 0;
		while (true) {
			Department depart = departMap.get(myDepartment.getParentID());
			if (depart != null) {
				level++;
				myDepartment = depart;
			} else {
				break;
			}
		}
		return level;
	}

	public interface DepartmentListener {
		public abstract void onChangeDepartment();
	}
}
