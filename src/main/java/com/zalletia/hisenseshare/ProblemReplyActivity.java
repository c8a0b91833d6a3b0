/*
 * Shows one help answer screen. onCreate inflates the layout, then bindViews looks up every view
 * and wires the back arrow to finish, and then showReplyContent reads the "data_number" string
 * extra to reveal the matching answer section and set the title. The values "one" to "six" select
 * sections one to six, and any other non-null value falls through to the seventh. Every answer
 * text view is then filled from an HTML string resource, so the fields set in bindViews must exist
 * before showReplyContent runs.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;

public class ProblemReplyActivity extends Activity{
    /**
     * Containers for the seven answer sections; only the one chosen by the extra is made visible
     * here, and the others keep whatever visibility the layout gives them.
     */
    private LinearLayout layoutOne;
    private LinearLayout layoutTwo;
    private LinearLayout layoutThree;
    private LinearLayout layoutFour;
    private LinearLayout layoutFive;
    private LinearLayout layoutSix;
    private LinearLayout layoutSeven;
    private ImageView backButton;
    /**
     * Text for section one, filled from the tv_frist_plus string resource.
     */
    private TextView textOneTwo;
    private TextView textTwo;
    private TextView textThree;
    private TextView textFour;
    private TextView textFive;
    private TextView textSix;
    private TextView textSeven;
    private TextView titleView;
    /**
     * Selector read from the intent; it is only used inside showReplyContent.
     */
    private String dataNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_reply);
        // Order matters: showReplyContent dereferences the view fields, which stay null until
        // bindViews has run.
        bindViews();
        showReplyContent();
    }

    private void showReplyContent(){
        dataNumber = getIntent().getStringExtra("data_number");
        // With no extra, no section is made visible and the title keeps its layout text, but the
        // text views below are still filled.
        if(dataNumber != null){
            if(dataNumber.equals("one")){
                layoutOne.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.pr_title_one));
            }else if(dataNumber.equals("two")){
                layoutTwo.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.pr_title_two));
            }else if(dataNumber.equals("three")){
                layoutThree.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.pr_title_three));
            }else if(dataNumber.equals("four")){
                layoutFour.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.pr_title_four));
            }else if(dataNumber.equals("five")){
                layoutFive.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.pr_title_five));
            }else if(dataNumber.equals("six")){
                layoutSix.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.pr_title_six));
            }else{
                layoutSeven.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.pr_title_seven));

            }
        }
        // The text views are filled whether or not their section is visible, so a section shows
        // correct content whichever one is chosen.
        // The string resources hold HTML markup; Html.fromHtml turns it into styled text rather
        // than literal tags.
        textOneTwo.setText(Html.fromHtml(getString(R.string.tv_frist_plus)));

        textTwo.setText(Html.fromHtml(getString(R.string.tv_two)));
        textThree.setText(Html.fromHtml(getString(R.string.tv_three)));
        textFour.setText(Html.fromHtml(getString(R.string.tv_four)));
        textFive.setText(Html.fromHtml(getString(R.string.tv_five)));
        textSix.setText(Html.fromHtml(getString(R.string.tv_six)));
        textSeven.setText(Html.fromHtml(getString(R.string.tv_seven)));

    }


    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.iv_reply_back);
        titleView = (TextView)findViewById(R.id.tv_title_connect);
        // The back arrow closes this screen without setting a result.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        textOneTwo = (TextView)findViewById(R.id.tv_one_two);
        textTwo = (TextView)findViewById(R.id.tv_two);
        textThree = (TextView)findViewById(R.id.tv_three);
        textFour = (TextView)findViewById(R.id.tv_four);
        textFive = (TextView)findViewById(R.id.tv_five);
        textSix = (TextView)findViewById(R.id.tv_six);
        textSeven = (TextView)findViewById(R.id.tv_seven);
        layoutOne = (LinearLayout)findViewById(R.id.ll_frist);
        layoutTwo = (LinearLayout) findViewById(R.id.ll_two);
        layoutThree = (LinearLayout) findViewById(R.id.ll_three);
        layoutFour = (LinearLayout) findViewById(R.id.ll_four);
        layoutFive = (LinearLayout) findViewById(R.id.ll_five);
        layoutSix = (LinearLayout) findViewById(R.id.ll_six);
        layoutSeven = (LinearLayout) findViewById(R.id.ll_seven);

    }

}
