/*
 * Runs a questionnaire in one scroll view: a suggestion header, one inflated block per entry of
 * DataFactory.QUESTIONS, and a submit block at the end. The first 18 blocks are added at once and
 * the rest in timed batches on the main thread. Answering the current question (mCursor) marks it
 * done, opens the next one, scrolls to it using mOffset, and widens a progress bar. Layout
 * listeners measure the heights and widths these steps need. Each answer's score is stored, and
 * once the last question is answered the submit button joins the scores into a URL and opens it in
 * WebViewActivity.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.dialogs.PhysicalTestDialog;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.Question;
import com.evrovan.zhongyibang.models.UserInfo;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class PhysicalTestActivity extends ActionBarActivity {

    /**
     * Base result URL. The encoded answers follow "answer=", and uid, id and timestamp are
     * appended on submit.
     */
    private static String PHYSICALURI = "http://zhongyi.evrovan.com/zhongyibang/constitution?mid="
            + BaseConfigration.MID+"&ver="
            + BaseConfigration.VERSION+"&app=zyb&os=android&answer=";
    public static final String USERINFO = "userinfo";
    private UserInfo userInfo;

    private ImageButton mBackBtn;
    private RelativeLayout mProcessContainer, mSuggView;
    private RelativeLayout.LayoutParams mProcessParams;
    private View mProcess;
    private ScrollView mScrollView;
    private LinearLayout mContainer;
    private RelativeLayout mSubmitView;
    private Button mSubmitBtn;

    /**
     * mCursor is the index of the first unanswered question. mProcessContainerWidth stays 0 until
     * its one-time measurement.
     */
    private int mProcessContainerWidth = 0, mProcessWidth = 0, mCursor = 0, mSuggHeight = 0;
    /**
     * One-shot guards for the layout listeners. mQASwitch is set true again each time the cursor
     * advances, so the next question's height is counted once.
     */
    private boolean mQASwitch = true, mSuggSwitch = true;

    private ArrayList<RelativeLayout> mQALayouts;
    /**
     * mOffset is the scroll position of the current question: header height plus the heights of
     * the questions already passed.
     */
    private int mQuestionNum = 0, mQuestionStep = 0, mOffset = 0;
    private ArrayList<Question> questions;
    /**
     * Score per question, 1 to 5. Entries stay null until their question is answered.
     */
    private Integer[] scores;

    /**
     * mSubmitSwitch enables submission once the last question is answered. qa records any answer,
     * and submit records that the results were opened.
     */
    private boolean mSubmitSwitch = false;
    private boolean qa = false, submit = false;

    @Override
    protected void onResume() {
        super.onResume();
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZhongYiBangApplication.getInstance().addActivities(this);
        setContentView(R.layout.activity_physical_test);
        init();
    }

    //将选项全部置false；
    private void refreshSelected(ArrayList<Button> btns){
        for (Button button:btns){
            button.setSelected(false);
        }
    }

    /**
     * Only an answer to the current question advances. Re-answering an earlier question just
     * overwrites its score below.
     */
    private void afterSelected(int index,int btnindex){
        qa = true;

        // The progress bar is hidden after its width is measured and is shown again on the first
        // answer.
        if(!mProcessContainer.isShown()) {
            mProcessContainer.setVisibility(View.VISIBLE);
        }
        if (index==mCursor){
            mCursor++;
            RelativeLayout answerLayout = (RelativeLayout)mQALayouts.get(index).findViewById(R.id.question_answer);
            answerLayout.setBackgroundResource(R.color.detail_bg_color_selected);
            if (mCursor<mQALayouts.size()){
                RelativeLayout nextQALayout = mQALayouts.get(mCursor);
                mQASwitch = true;
                // Scrolls before the next question's height is added to mOffset, so it lands on
                // that question's top. With a 200 px header and a 300 px first question, mOffset
                // is 500 and the view scrolls to y=500.
                mScrollView.scrollTo(0, mOffset);
                nextQALayout.findViewById(R.id.question_answer).setVisibility(View.VISIBLE);
                nextQALayout.findViewById(R.id.question_container).setVisibility(View.GONE);
                // Each advance adds one integer step. The last answer below sets the full width,
                // which absorbs the rounding remainder: with a width of 1000 and 60 questions, 59
                // steps of 16 give 944, and the final answer sets 1000.
                mProcessWidth+=mQuestionStep;
                mProcessParams.width = mProcessWidth;
                mProcess.requestLayout();
            }else{
                mProcessWidth = mProcessContainerWidth;
                mProcessParams.width = mProcessWidth;
                mProcess.requestLayout();
                // By this point every earlier index has been answered through the cursor, so
                // scores has no null entries at submission.
                mSubmitSwitch = true;
                mSubmitView.setSelected(true);
            }
        }
        // The button position maps to its score: the third button (index 2) scores 3.
        int score = btnindex + 1;
        scores[index]=score;
    }

    /**
     * 添加题目
     */
    private void addQA(final int index) {
        final RelativeLayout QALayout = (RelativeLayout) LayoutInflater.from(this)
                .inflate(R.layout.physical_scroll_qa, mContainer, false);
        final Question question = questions.get(index);
        String title;
        // The alternative title is used only when it exists and the user's gender value is "1".
        if(question.getBackuptitle()!=null && userInfo!=null && "1".equals(userInfo.getGender())){
            title=  question.getBackuptitle();
        }else{
            title=  question.getTitle();
        }
        TextView questiontitle = (TextView)QALayout.findViewById(R.id.physical_qa_q);
        questiontitle.setText(title);
        TextView questiontitle1 = (TextView)QALayout.findViewById(R.id.physical_question);
        questiontitle1.setText(title);
        String[] qatext = question.getAnswers();
        // The layout must hold exactly these five buttons, and getAnswers must return at least
        // five strings, or the reads below fail.
        Button button = (Button)QALayout.findViewById(R.id.a01);
        button.setText(qatext[0]);
        button = (Button)QALayout.findViewById(R.id.a02);
        button.setText(qatext[1]);
        button = (Button)QALayout.findViewById(R.id.a03);
        button.setText(qatext[2]);
        button = (Button)QALayout.findViewById(R.id.a04);
        button.setText(qatext[3]);
        button = (Button)QALayout.findViewById(R.id.a05);
        button.setText(qatext[4]);
        ViewTreeObserver vto = QALayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This listener stays registered and fires on every layout, so the guard counts a
                // block's height only while it is the current question.
                if(mQASwitch && mCursor==index){
                    mOffset+=QALayout.getHeight();
                    mQASwitch = false;
                }
            }
        });
        // Only the first question starts with its answer area shown; later blocks show
        // question_container until the cursor reaches them.
        if(index>0){
            QALayout.findViewById(R.id.question_answer).setVisibility(View.GONE);
            QALayout.findViewById(R.id.question_container).setVisibility(View.VISIBLE);
        }
        final ArrayList<Button> btns = new ArrayList<Button>();
        btns.add((Button)QALayout.findViewById(R.id.a01));
        btns.add((Button)QALayout.findViewById(R.id.a02));
        btns.add((Button)QALayout.findViewById(R.id.a03));
        btns.add((Button)QALayout.findViewById(R.id.a04));
        btns.add((Button)QALayout.findViewById(R.id.a05));
        for(int i=0;i<btns.size();i++){
            final Button btn = btns.get(i);
            final int BtnIndex = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single choice: all five buttons are cleared before the tapped one is
                    // selected.
                    refreshSelected(btns);
                    btn.setSelected(true);
                    afterSelected(index,BtnIndex);
                }
            });
        }

        mQALayouts.add(QALayout);
        mContainer.addView(QALayout);
    }

    /**
     * 初始化
     */
    private void init() {

        // Requires the starting intent to carry extras. The user info itself may be absent and is
        // null-checked where it is used.
        userInfo = getIntent().getExtras().getParcelable(USERINFO);

        questions = DataFactory.QUESTIONS;
        mQuestionNum = questions.size();
        scores = new Integer[questions.size()];
        mQALayouts = new ArrayList<RelativeLayout>();

        mBackBtn = (ImageButton)findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> attrs = new HashMap<String, String>();
                attrs.put("page","PhysicalTestActivity");
                MobClickAgentUtil.onEvent(PhysicalTestActivity.this,"back",attrs);

                // Once something has been answered and not yet submitted, leaving asks through
                // PhysicalTestDialog instead of closing at once.
                if (qa && !submit) {
                    PhysicalTestDialog dialog = new PhysicalTestDialog(PhysicalTestActivity.this);
                    dialog.show();
                } else {
                    finish();
                }
            }
        });
        mProcessContainer = (RelativeLayout)findViewById(R.id.process_container);
        mProcess = findViewById(R.id.process);

        mProcessParams = (RelativeLayout.LayoutParams) mProcess.getLayoutParams();

        mScrollView = (ScrollView)findViewById(R.id.scrollcontainer);
        mContainer = (LinearLayout)findViewById(R.id.testcontainer);

        mSuggView = (RelativeLayout)LayoutInflater.from(this)
                .inflate(R.layout.physical_scroll_suggestion, mContainer, false);
        mSubmitView = (RelativeLayout)LayoutInflater.from(this)
                        .inflate(R.layout.physical_scroll_submit, mContainer, false);
        mSubmitBtn = (Button)mSubmitView.findViewById(R.id.submit);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the last question is answered.
                if (mSubmitSwitch) {
                    MobClickAgentUtil.onEvent(PhysicalTestActivity.this,"constitution_submit");
                    try {
                        submit = true;
                        // The scores are joined with commas in question order, for example
                        // "3,1,5", and encoded as "3%2C1%2C5" in the URL below.
                        String param = ZhongYiBangUtil.join(scores, ",");
                        Intent intent = new Intent(PhysicalTestActivity.this, WebViewActivity.class);
                        // id stays empty when there is no user info or it has no person id.
                        String id = "";
                        if(userInfo!=null && userInfo.getPersonId()!=null){
                            id = userInfo.getPersonId();
                        }
                        intent.putExtra("open_url", PHYSICALURI
                                + URLEncoder.encode(param, "utf-8")+"&uid="+ BaseConfigration.UID
                                +"&id="+id+"&timestamp="+System.currentTimeMillis());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_in,R.anim.left_out);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        });

        // Measures the header once and adds its height to mOffset, so scrolling starts below it.
        ViewTreeObserver vto = mSuggView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(mSuggSwitch){
                    mSuggSwitch = false;
                    mSuggHeight = mSuggView.getHeight();
                    mOffset+=mSuggHeight;
                }
            }
        });
        ViewTreeObserver vto1 = mProcessContainer.getViewTreeObserver();
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Measured once. The step is the integer share of the width per question, and the
                // container is hidden until the first answer.
                if(mProcessContainerWidth == 0){
                    mProcessContainerWidth = mProcessContainer.getWidth();
                    mQuestionStep = mProcessContainerWidth/mQuestionNum;
                    mProcessContainer.setVisibility(View.GONE);
                }
            }
        });
        mContainer.addView(mSuggView);
        // The fixed batch bounds require QUESTIONS to hold at least 50 entries, or questions.get
        // throws. Indices from 50 up to mQuestionNum - 1 are added in the last batch.
        for(int i=0;i<18;i++)
        {
            addQA(i);
        }
        // Later batches are posted 20 ms apart on the main thread, which splits the inflation of
        // the remaining blocks across several messages.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=18;i<20;i++)
                {
                    addQA(i);
                }
            }
        }, 20L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=20;i<25;i++)
                {
                    addQA(i);
                }
            }
        }, 40L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=25;i<30;i++)
                {
                    addQA(i);
                }
            }
        }, 60L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=30;i<35;i++)
                {
                    addQA(i);
                }
            }
        }, 80L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=35;i<40;i++)
                {
                    addQA(i);
                }
            }
        }, 100L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=40;i<50;i++)
                {
                    addQA(i);
                }
            }
        }, 120L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=50;i<mQuestionNum;i++)
                {
                    addQA(i);
                }
                // The submit block is added after the last batch, so it stays below every
                // question.
                mContainer.addView(mSubmitView);
            }
        }, 140L);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back follows the same rule as the on-screen back button. Other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (qa && !submit) {
                PhysicalTestDialog dialog = new PhysicalTestDialog(PhysicalTestActivity.this);
                dialog.show();
            } else {
                finish();
            }
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZhongYiBangApplication.getInstance().removeActivities(this);
        // Only requests a garbage collection; the runtime may ignore it.
        System.gc();
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation that mirrors the right_in/left_out pair used when opening the result
        // page.
        overridePendingTransition(R.anim.left_in,R.anim.right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_physical_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
