/*
 * Shows a help screen listing seven question titles, and opens a matching detail screen when one
 * is tapped. onCreate must run in order: setContentView, then initViews, then setupQuestions.
 * initViews needs the layout's views to look up, and setupQuestions needs questionListView to be
 * set. Tapping the first row opens ConnectMethodActivity. Tapping any other row opens
 * ProblemReplyActivity, with a "data_number" word that says which answer to show. The screen
 * closes from its back icon, or when an EventBus message carries 1.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.core.event.EventMessage;

public class OprationHelpActivity extends Activity implements View.OnClickListener {
    private ImageView backButton;
    private ListView questionListView;
    private String[] questionTitles;

    /**
     * Reads questionTitles from the outer activity, so it must only be attached after
     * setupQuestions has filled that array.
     */
    class QuestionListAdapter extends BaseAdapter {
        QuestionListAdapter() {
        }

        @Override
        public int getCount() {
            return OprationHelpActivity.this.questionTitles.length;
        }

        @Override
        public Object getItem(final int position) {
            return OprationHelpActivity.this.questionTitles[position];
        }

        @Override
        public long getItemId(final int position) {
            // The row position is its id, and the click listener switches on that position.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so no recycled row can
            // show a stale title.
            View view = View.inflate(OprationHelpActivity.this.getApplicationContext(), R.layout.questionlist_item, null);
            ((TextView) view.findViewById(R.id.tv_question_title)).setText(OprationHelpActivity.this.questionTitles[position]);
            return view;
        }
    }

    public void setupQuestions() {
        // The order here sets each row's position, and the switch below maps those positions to
        // screens. Adding or moving a title needs a matching case change.
        this.questionTitles = new String[]{getString(R.string.pr_title_one), getString(R.string.pr_title_two), getString(R.string.pr_title_three), getString(R.string.pr_title_four), getString(R.string.pr_title_five), getString(R.string.pr_title_six), getString(R.string.pr_title_seven)};
        this.questionListView.setAdapter(new QuestionListAdapter());
        this.questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Intent intent;
                // Positions 1 to 6 send the word for position plus one, so tapping position 2
                // sends "three". Position 0 sends no extra. Any other position does nothing.
                switch(position) {
                    case 0:
                        intent = new Intent(OprationHelpActivity.this, ConnectMethodActivity.class);
                        OprationHelpActivity.this.startActivity(intent);
                        return;
                    case 1:
                        intent = new Intent(OprationHelpActivity.this, ProblemReplyActivity.class);
                        intent.putExtra("data_number", "two");
                        OprationHelpActivity.this.startActivity(intent);
                        return;
                    case 2:
                        intent = new Intent(OprationHelpActivity.this, ProblemReplyActivity.class);
                        intent.putExtra("data_number", "three");
                        OprationHelpActivity.this.startActivity(intent);
                        return;
                    case 3:
                        intent = new Intent(OprationHelpActivity.this, ProblemReplyActivity.class);
                        intent.putExtra("data_number", "four");
                        OprationHelpActivity.this.startActivity(intent);
                        return;
                    case 4:
                        intent = new Intent(OprationHelpActivity.this, ProblemReplyActivity.class);
                        intent.putExtra("data_number", "five");
                        OprationHelpActivity.this.startActivity(intent);
                        return;
                    case 5:
                        intent = new Intent(OprationHelpActivity.this, ProblemReplyActivity.class);
                        intent.putExtra("data_number", "six");
                        OprationHelpActivity.this.startActivity(intent);
                        return;
                    case 6:
                        intent = new Intent(OprationHelpActivity.this, ProblemReplyActivity.class);
                        intent.putExtra("data_number", "seven");
                        OprationHelpActivity.this.startActivity(intent);
                        return;
                    default:
                        return;
                }
            }
        });
    }

    public void initViews() {
        // Both views come from activity_oprationhelp, so this only works after setContentView.
        this.questionListView =  this.findViewById(R.id.lv_question_list);
        this.backButton =  this.findViewById(R.id.iv_back);
        this.backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Only the back icon uses this activity as its click listener, so any other id is ignored.
        if(view.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oprationhelp);
        // This registration is paired with unregister in onDestroy. Without that pair, the bus
        // would keep a reference to the finished activity and keep delivering events to it.
        EventBus.getDefault().register(this);
        initViews();
        setupQuestions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // An event carrying the value 1 closes this screen.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EventMessage event) {
        // Any value other than 1 leaves the screen open.
        switch((int)(event.getData())) {
            case 1:
                finish();
            default:
        }
    }
}
