/*
 * Shows a paged list of messages with pull-to-refresh, load-more, a category popup menu and a
 * keyword search. Every load goes through loadMessages, and its OkHttp callback parses the reply
 * into pageRows and totalCount. The callback then posts a handler message chosen by pageIndex: 0
 * means the first load, 1 or -1 a refresh, and anything higher an append. On the main thread, the
 * handler moves pageRows into currentList and the adapter. The refresh and load-more listeners,
 * the type menu and the search watcher each change pageIndex, typeFilter or searchKey before a
 * request. onCreateView must run first, because it sets msgScope, the filters and the views that
 * loads depend on.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.MessageShowActivity;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.MessageAdapter;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 展示消息列表碎片
 */
public class MessageFragment extends Fragment  {  
	public static final int MSG_REFRESH =0;
	public static final int MSG_RESERVED = 101;
	public static final int MSG_ERROR = 102;
	
	private static final int PAGE_SIZE = 10;	//大于0
	/**
	 * The response callback sends these as codes to the same handler. LOAD_MODE_REFRESH has the
	 * same value 0 as MSG_REFRESH, so code 0 takes the MSG_REFRESH branch.
	 */
	private static final int LOAD_MODE_REFRESH=0,LOAD_MODE_APPEND=1,LOAD_MODE_RESET=2;
	
	/**
	 * Set to "1" when the user has no company code, which sends loadMessages to login/msg.
	 * Otherwise it is empty and goes out as ispublic to post/message/find.
	 */
	private String msgScope;
	
	/**
	 * Static, so every instance of this fragment shares them. Each reply overwrites totalCount,
	 * but only the refresh and reset branches of the handler recompute totalPages.
	 */
	private static int totalPages,totalCount;

	public LayoutInflater inflater;
	private PullToRefreshRecyclerView listView;
	private MessageAdapter adapter;

	private TextView titleView;
	private LinearLayout searchBar;
	private ImageView searchButton,rightImage;
	
	private String typeFilter,searchKey,categoryUrl;
	/**
	 * The response callback reads this: 0 before the first load, -1 after a category is picked, 1
	 * after a refresh or search, and above 1 while paging. Only 0 and -1 make loadMessages show
	 * the loading dialog.
	 */
	private int pageIndex=0;
	public JSONObject responseJson;
	public String rawJson;
	public List<JSONObject> typeList,pageRows;	//获取的消息类别列表,分页的原始结果
	/**
	 * Holds the list from the last refresh or reset. Appends add to it in place, and item clicks
	 * index into it by adapter position.
	 */
	private List<JSONObject> currentList;	//实际显示的结果
    
    private EditText searchEditText;
    
    
	public MessageFragment() {
		// Starting empty lets showTypeMenu offer only "全部" until loadTypeList replaces the list.
		typeList=new ArrayList<JSONObject>();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_message, container, false);
        ButterKnife.bind(this, view);
		
        typeFilter = "";
        searchKey="";
        
        titleView=(TextView)view.findViewById(R.id.tvTitle);
		searchBar=(LinearLayout)view.findViewById(R.id.llSou);
		searchBar.setVisibility(View.GONE);
		titleView.setText("消息中心");
		
		// A blank company code selects the login/msg source and the msg dictionary. Otherwise the
		// code uses post/message/find and the dictionary with pid 1001.
		if(CommonUtils.isBlank(CurrentUser.getInstance().getCompanyCode())){
			msgScope = "1";
	        categoryUrl = "dictionary/combobox/msg";
		}else{
			msgScope="";
			categoryUrl = "dictionary/combobox?pid=1001";	//消息的类别
		}

	    adapter = new MessageAdapter(getActivity());

        // The request is asynchronous, but the menu reads typeList only when opened, so a late
        // reply just means fewer choices in the meantime.
        loadTypeList(); 
		
        rightImage=(ImageView)view.findViewById(R.id.imgRight);
        rightImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
            	titleView.setVisibility(View.GONE);
            	searchBar.setVisibility(View.VISIBLE);
            	rightImage.setVisibility(View.INVISIBLE);
			}
        });

        // Closes the search bar and clears the key. The watcher ignores the now-blank text, so the
        // list keeps its filtered rows until the next refresh, load-more or category choice sends
        // the empty key.
        searchButton=(ImageView)view.findViewById(R.id.imgSouSC);
        searchButton.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View view) {
            	titleView.setVisibility(View.VISIBLE);
            	searchBar.setVisibility(View.GONE);
            	rightImage.setVisibility(View.VISIBLE);
            	searchEditText.setText("");
            	searchKey="";
			}
        });

        searchEditText=(EditText)view.findViewById(R.id.etSearchKey);
        searchEditText.setHint("搜索全部消息关键字");
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.requestFocus();
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        
		listView = (PullToRefreshRecyclerView) view.findViewById(R.id.ptrrv_messagelist);
		initList();

		return view;
	}

	@Override  
	public void onActivityCreated(Bundle savedInstanceState) {  
		super.onActivityCreated(savedInstanceState);  
		inflater = LayoutInflater.from(getActivity());
		// pageIndex is still 0 here, so loadMessages shows the dialog and the reply takes the
		// LOAD_MODE_RESET branch.
		loadMessages(1);
	}
	
	@OnClick(value=R.id.fab_msgsort)  
	void msgSort(View view){
		showTypeMenu(view);
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Replies can arrive after the fragment is detached. The dialog is then dismissed
			// without an activity, and the message is dropped before any view or getActivity() is
			// used.
			if (!isAdded()) {
				LoadingDialogHelper.dismiss(null);
				return;
			}
			switch (msg.what) {
			case MSG_REFRESH:
				// After a failed first load, the list is first set up as the first load does.
				if (listView.getRecyclerView().getAdapter() == null) {
					// obtainMessage only builds the message. Calling handleMessage directly runs
					// the reset branch synchronously, before the items are swapped below.
					handleMessage(obtainMessage(LOAD_MODE_RESET));
				}
				currentList = pageRows;
				adapter.setItems(currentList);
				listView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
				adapter.notifyDataSetChanged();
				listView.setOnRefreshComplete();
				listView.onFinishLoading(true, false);
				// -1 means a category was just picked, and that load showed the dialog. A plain
				// refresh at 1 never showed it.
				if(pageIndex==-1){
					LoadingDialogHelper.dismiss(getActivity());
				}
				// For example, totalCount 23 with PAGE_SIZE 10 gives ceil(2.3) = 3 pages, and 0
				// rows give 0 pages. pageIndex returns to 1 so the next load-more asks for page 2.
				totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
				pageIndex = 1;
				break;
			// The adapter and its click listener are attached in this first-load branch (also
			// for a refresh after a failed first load); later refreshes just swap the items.
			case LOAD_MODE_RESET:
				currentList = pageRows;
				adapter.setItems(currentList);
				listView.setAdapter(adapter);
				
				adapter.setOnItemClickListener(new MessageAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// The listener reads the currentList field at click time, so clicks follow
						// later refreshes and appends.
						JSONObject obj = currentList.get(position);
						MessageShowActivity.start(getActivity(),obj.getString("id"));
					}
				});
				listView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
				listView.onFinishLoading(true, false);
				LoadingDialogHelper.dismiss(getActivity());
				totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
				pageIndex = 1;
				break;
			case LOAD_MODE_APPEND:
				// onLoadMoreItems has already raised pageIndex and requested that page. With
				// totalPages 3, a request for page 4 lands here and its rows are not added.
				if (totalPages < pageIndex) {
					ToastUtils.showToastRes(getActivity(), R.string.nomoredata);
					listView.onFinishLoading(false, false);
				} else {
					currentList.addAll(pageRows);
					adapter.setItems(currentList);
					adapter.notifyDataSetChanged();
					listView.onFinishLoading(true, false);
				}
				break;
			case MSG_ERROR:
				ToastUtils.showToast(getActivity(),msg.obj.toString());
				listView.setOnRefreshComplete();
				listView.onFinishLoading(true, false);
				// A failed load-more asks for the same page again next time.
				if (pageIndex > 1) {
					pageIndex--;
				}
				break;
			}
		}
	};

	private void initList() {
		listView.setSwipeEnable(true);
		DemoLoadMoreView loadMoreView = new DemoLoadMoreView(getActivity(),
				listView.getRecyclerView());
		loadMoreView.setLoadingText(getString(R.string.loading));
		loadMoreView.setFooterHeight(100);
		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		listView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {

					@Override
					public void onLoadMoreItems() {
						// Raised before the request so that the callback sees a value above 1 and
						// appends. MSG_ERROR lowers it again if the load fails.
						pageIndex++;
						loadMessages(pageIndex);
					}
				});
		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			public void onRefresh() {
				// Back to 1 so the reply takes MSG_REFRESH and replaces the list instead of
				// appending.
				pageIndex = 1;
				loadMessages(pageIndex);
			}
		});
		listView.getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(),
				LinearLayoutManager.VERTICAL));
		View empty = View.inflate(getActivity(), R.layout.pull_empty, null);
		listView.setEmptyView(empty);
		listView.setLoadMoreFooter(loadMoreView);
	}

	/**
	 * The callback chooses how to show the rows from pageIndex at reply time, not from page. A
	 * category change sets pageIndex to -1 but still requests page 1.
	 */
	public void loadMessages(int page){
		if(pageIndex<=0){
			LoadingDialogHelper.show(getActivity());
		}
		
		Map<String, String> requestParams = new HashMap<>();
		// The menu title "全部" means no type filter and is sent as an empty type.
		requestParams.put("type", typeFilter.equals("全部")?"":typeFilter);
		requestParams.put("str", searchKey);
		requestParams.put("pageNumber", String.valueOf(page));
		requestParams.put("pageSize", String.valueOf(PAGE_SIZE));
		
		String url="";
		
		if(msgScope.equals("1")){
			url = "login/msg?";
		}else{
			url="post/message/find?";
			requestParams.put("ispublic", msgScope);
		}

	    HttpHelper.getWithParams(getContext(),url, requestParams, new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				// Runs on every reply, before the attach check and whatever the page.
				LoadingDialogHelper.dismiss(getActivity());
				if (!isAdded()) {
					return;
				}
				if(response.isSuccessful()){
					try{
						String rawData = response.body().string();
	                    responseJson = JSON.parseObject(rawData);
	                    //每次去取总条数
						totalCount = Integer.parseInt(responseJson.getString("total"));
	                    // A negative total goes to postToast instead of the handler, leaving the
	                    // list and pageIndex unchanged.
	                    if(totalCount>=0){
	                    	pageRows = JSON.parseArray(responseJson.getString("rows"), JSONObject.class);
							// For example, the first load (0) goes to LOAD_MODE_RESET. A refresh,
							// search or category change (1 or -1) goes to MSG_REFRESH, and a
							// load-more of page 3 goes to LOAD_MODE_APPEND.
							if(pageIndex==0){
								handler.sendEmptyMessageDelayed(LOAD_MODE_RESET, 0);
							}else if(pageIndex==1||pageIndex==-1){
		                    	handler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
		                    }else{
		                    	handler.sendEmptyMessageDelayed(LOAD_MODE_APPEND, 0);
		                    }						
	                    }else{
	        				ToastUtils.postToast(getActivity(),"消息列请求错误！");
	                    }
					}catch(Exception e){
						Message errorMsg = new Message();
						errorMsg.what = MSG_ERROR;
						errorMsg.obj = getResources().getString(R.string.LoginTimeoutMsg);
						handler.sendMessage(errorMsg);
					}    						                    
				}else{
					// A non-2xx status reuses onFailure, so it gets the server-error text and the
					// same dialog handling.
					onFailure(call, new IOException("HTTP " + response.code()));
				}
				if(response.body()!=null)
					response.body().close();
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// Only loads that showed the dialog (pageIndex 0 or -1) dismiss it here.
				if(pageIndex<=0){
					LoadingDialogHelper.dismiss(getActivity());
				}
				if (!isAdded()) {
					return;
				}
				Message errorMsg = new Message();
				errorMsg.what = MSG_ERROR;
				errorMsg.obj = getResources().getString(R.string.ServerErrorMsg);
				handler.sendMessage(errorMsg);
			}
	    });
	  }
    
    /**
     * Item 0 is "全部". Each entry of typeList follows with id and order i+1 and its "val" as title,
     * and the chosen title becomes typeFilter as is.
     */
    private void showTypeMenu(View view){
    	PopupMenu popup = new PopupMenu(getActivity(),view);
    	Menu pmenu=popup.getMenu();
    	pmenu.add(Menu.NONE, 0, 0, "全部");
    	for(int i=0;i<typeList.size();i++){
    		pmenu.add(Menu.NONE, i+1, i+1, typeList.get(i).getString("val"));
    	}
    	
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				typeFilter = menuItem.getTitle().toString();
				// -1 makes loadMessages show the dialog and sends the reply to MSG_REFRESH, which
				// dismisses it and sets pageIndex back to 1.
				pageIndex=-1;
				titleView.setText(typeFilter.equals("全部")?"消息中心":typeFilter);
				searchEditText.setHint("搜索 "+typeFilter+" 关键字");
				loadMessages(1);
				return true;
			}
        });
        
        popup.show(); 
    }

    /**
     * Fills typeList from the "list" array of the dictionary at categoryUrl. A parse failure or
     * network error posts MSG_ERROR, while a non-2xx status leaves typeList unchanged with no
     * message.
     */
    public void loadTypeList(){
	    HttpHelper.get(getContext(),categoryUrl, new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				if (!isAdded()) {
					return;
				}
				if(response.isSuccessful()){
					try{
						rawJson = response.body().string();
						JSONObject typeData = JSON.parseObject(rawJson);
                    	typeList = JSON.parseArray(typeData.getString("list"), JSONObject.class);	                    
					}catch(Exception e){
						Message errorMsg = new Message();
						errorMsg.what = MSG_ERROR;
						errorMsg.obj = getResources().getString(R.string.LoginTimeoutMsg);
						handler.sendMessage(errorMsg);
					}    						                    
                }
				if(response.body()!=null)
					response.body().close();
			}

			@Override
			public void onFailure(Call call, IOException e) {
				if (!isAdded()) {
					return;
				}
				Message errorMsg = new Message();
				errorMsg.what = MSG_ERROR;
				errorMsg.obj = getResources().getString(R.string.ServerErrorMsg);
				handler.sendMessage(errorMsg);
			}
	    });
    }
    
    class SearchTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {
			// Blank text is ignored, so emptying the box does not reload. Any other edit sets
			// pageIndex to 1 and reloads page 1, once per change.
			if(!CommonUtils.isBlank(s.toString())){
				searchKey = s.toString();
				pageIndex = 1;
				loadMessages(1);
			}			
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
    	
    }
    
}
