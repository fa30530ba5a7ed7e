package inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import messenger.draranix.com.draranix.BaseAppCompatActivity;
import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.R;

import org.json.JSONException;
import org.json.JSONObject;

import utils.RecyclerViewClickListener;
import utils.RecyclerViewTouchListener;
import utils.ToolbarUtil;

/**
 * Searches the open conversations by customer name: each change of the search field runs
 * InboxSearchAdapter's filter over the open inbox holder, and a tapped row opens the conversation
 * screen with the same extras as OpenInboxFragment.onClick.
 */
public class InboxSearch extends BaseAppCompatActivity implements RecyclerViewClickListener {

    private static final String TAG = "InboxSearch";
    private Context context;
    private EditText searchField;
    private RecyclerView searchRecycler;
    private InboxSearchAdapter searchAdapter;
    private ToolbarUtil toolbarUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_search);
        context = this;

        toolbarUtil = new ToolbarUtil(this);
        toolbarUtil.applyCustomToolBar();
        toolbarUtil.setTitle("Search");
        toolbarUtil.setHomeAsUp();

        searchField = (EditText) findViewById(R.id.searchField);
        searchField.setTypeface(Constants.getMeLightRoboto(this));
        searchRecycler = (RecyclerView) findViewById(R.id.searchRecycler);

        initializeSearchRecycler();

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initializeSearchRecycler() {
        searchRecycler.setHasFixedSize(true);
        searchRecycler.setLayoutManager(new LinearLayoutManager(context));
        searchAdapter = new InboxSearchAdapter(context, searchRecycler);
        // The rows read the typing map of the open holder (InboxAdapter.renderContent); the
        // search adapter is built without a holder, so it is handed the open one here. Its rows
        // still come only from the filter.
        searchAdapter.updateDataHolder(InboxDataHolder.getInstance(context));
        searchAdapter.updateTypingStatusMap();
        searchRecycler.setAdapter(searchAdapter);
        searchRecycler.addOnItemTouchListener(new RecyclerViewTouchListener(context, searchRecycler, this));
    }

    /**
     * Opens the tapped conversation; the no-result row opens nothing.
     */
    @Override
    public void onClick(View view, int position) {
        ArrayList<JSONObject> results = searchAdapter.inboxList;
        if (results != null && position >= 0 && position < results.size()) {
            JSONObject chosenConversation = results.get(position);
            String conversationKey = "";
            try {
                conversationKey = chosenConversation.getString("conversation_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(context, conversation.Message.class);
            intent.putExtra("parsedConversationKey", conversationKey);
            intent.putExtra("chosenConversation", chosenConversation.toString());
            startActivity(intent);
        }
    }

    @Override
    public void onLongClick(View view, int position) {
    }
}
