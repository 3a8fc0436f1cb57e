/*
 * Drives the first screen of a diagnosis flow. It collects who is being diagnosed and an optional
 * disease, then hands them to the owning DiagnosisActivity and asks it to advance. show() inflates
 * a ViewStub once and wires every listener; on each call it either resets a guest form (gender
 * buttons plus an age field) or builds one selectable card per stored family member for a
 * logged-in user. Cards come from SharedPreferences, or, when BaseConfigration.fromServerALL is
 * set, a network request is started with a ShowUserCallBack that holds this object and can call
 * showUserCallback. next() copies the chosen data into the activity and passes one of the NEXT
 * codes to activity.next; it runs once per show() because it clears the inherited activited flag.
 */
package com.evrovan.zhongyibang.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.DiagnosisActivity;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.ShowUserCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.UserInfo;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;

import java.util.Date;

public class DiagnosisViewStep1 extends SceneView implements ShowUserCallBack.Callback {

    /**
     * Step codes handed to activity.next: NEXT1 comes from tapping the disease row, NEXT2 from
     * pressing Next with no disease chosen, and NEXT3 from pressing Next with a disease set, which
     * also shows the loading spinner.
     */
    public static final int NEXT1 = 1;
    public static final int NEXT2 = 2;
    public static final int NEXT3 = 3;

    /**
     * Request URL for the user-info fetch; showLoginInfo appends the uid parameter. Being a static
     * initializer, it reads BaseConfigration.MID and VERSION once when the class loads, so later
     * changes to them are not picked up.
     */
    private static String PERSONSHOW =
            "http://api.example/tcm/?mid=" + BaseConfigration.MID
            + "&ver=" + BaseConfigration.VERSION + "&op=zyb_show_userinfo&app=zyb&os=android";

    /**
     * Holds the step code chosen by the last click; next() forwards it as is, so it is still 0 if
     * next() is reached before any click has set it.
     */
    private int NEXT = 0;
    private LinearLayout mUnLogin;
    private LinearLayout mHasLogin;
    private RelativeLayout mGenderSelect;
    private TextView mMaleTextView;
    private TextView mFemaleTextView;
    private RelativeLayout mDisease;
    private TextView mDiseaseTitle;
    private EditText mAge;
    private LinearLayout mLogin;
    private LinearLayout mAdd;
    private Button mNextBtn;
    private View inflatedView;

    /**
     * Guest-mode selections: gender is "0" for male and "1" for female, age is the raw text of the
     * age field, and disease is set through setDisease. For logged-in users, age is instead taken
     * from the selected member card.
     */
    private String gender;
    private String age;
    private String disease;

    protected DiagnosisActivity activity;
    private InputMethodManager imm;
    private RelativeLayout currentPersonInfo;
    /**
     * Gate for the Next button. It is set once both gender and age are non-empty for a guest, or
     * unconditionally after a logged-in user's cards are built; the button's selected state
     * mirrors it.
     */
    private boolean mNextSwitch = false;
    private LinearLayout mHeadContainer;
    private TextView mDescriptionView;
    
    private FrameLayout mLoadingContainer;
    private ImageView mLoadingCircle;
    private Animation anim_rotate;
    
    /**
     * Pending user-info request, kept so it can be flagged stopped before a new one starts and
     * when leaving through back() or next().
     */
    private AsyncNetWorkTask showTask;

    public DiagnosisViewStep1(DiagnosisActivity activity) {
        super();
        this.activity = activity;
        this.imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void show() {
        // Re-arms next(), which clears this flag, so a second tap cannot advance twice from the
        // same showing.
        activited = true;
        if (this.inflatedView == null) {
            this.inflatedView = ((ViewStub) activity.findViewById(R.id.step1)).inflate();
            // Returning true consumes every touch on the inflated root, so taps on blank areas do
            // not fall through to the views beneath the stub.
            this.inflatedView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            

            mLoadingContainer = (FrameLayout) inflatedView.findViewById(R.id.diagnosis_loading_container);
            mLoadingCircle = (ImageView) inflatedView.findViewById(R.id.loading_circle);

            // One full turn around the image centre every 400 ms, repeated indefinitely; it is
            // started only by showLoadingAnim and stopped by cancelLoadingAnim.
            anim_rotate =
                    new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            anim_rotate.setDuration(400);
            anim_rotate.setRepeatCount(Animation.INFINITE);
            mLoadingCircle.setAnimation(anim_rotate);
            
            mUnLogin = (LinearLayout) this.inflatedView.findViewById(R.id.unlogin);
            mHasLogin = (LinearLayout) this.inflatedView.findViewById(R.id.haslogin);
            mGenderSelect = (RelativeLayout) this.inflatedView.findViewById(R.id.gender_select);
            mMaleTextView = (TextView) this.inflatedView.findViewById(R.id.male);
            mFemaleTextView = (TextView) this.inflatedView.findViewById(R.id.female);
            mMaleTextView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mGenderSelect
                            .setBackgroundResource(R.drawable.detail_filter_bkg_selected_male);
                    mMaleTextView.setTextColor(0xffffffff);
                    mFemaleTextView.setTextColor(0xff836033);
                    gender = "0";

                    // Next turns on only if an age has already been typed; the age watcher covers
                    // the opposite order of input.
                    if (age != null && !"".equals(age)) {
                        mNextSwitch = true;
                        mNextBtn.setSelected(true);
                    }
                }
            });
            mFemaleTextView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mGenderSelect
                            .setBackgroundResource(R.drawable.detail_filter_bkg_selected_female);
                    mMaleTextView.setTextColor(0xff836033);
                    mFemaleTextView.setTextColor(0xffffffff);
                    gender = "1";

                    if (age != null && !"".equals(age)) {
                        mNextSwitch = true;
                        mNextBtn.setSelected(true);
                    }
                }
            });
            mDisease = (RelativeLayout) this.inflatedView.findViewById(R.id.disease);
            mDisease.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The disease row advances with NEXT1 without checking mNextSwitch, so the
                    // disease picker can be opened before gender or age is filled in.
                    MobClickAgentUtil.onEvent(activity, "diagnosis_disease");
                    NEXT = NEXT1;
                    next();
                }
            });
            mDiseaseTitle = (TextView) this.inflatedView.findViewById(R.id.disease_title);
            mAge = (EditText) this.inflatedView.findViewById(R.id.age);
            mAge.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Clearing the field turns Next off, but gender stays set, so typing again
                    // re-enables it at once.
                    if (s != null && !"".equals(s.toString())) {
                        age = s.toString();
                        if (gender != null && !"".equals(gender)) {
                            mNextSwitch = true;
                            mNextBtn.setSelected(true);
                        }
                    } else {
                        mNextSwitch = false;
                        mNextBtn.setSelected(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            mLogin = (LinearLayout) this.inflatedView.findViewById(R.id.login);

            mLogin.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    MobClickAgentUtil.onEvent(activity, "diagnosis_login");
                    activity.Login();
                }
            });
            mAdd = (LinearLayout) this.inflatedView.findViewById(R.id.add_member);
            mAdd.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    MobClickAgentUtil.onEvent(activity, "diagnosis_add_member");
                    activity.EditAssit(null);
                }
            });
            mNextBtn = (Button) this.inflatedView.findViewById(R.id.next);
            mNextBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (mNextSwitch) {
                        if (age != null && !"".equals(age)) {
                            // An unparsable value keeps -1 and fails the range check below. For
                            // example, "abc" or "12.5" raises the invalid-age toast, and so does
                            // "201"; "0" through "200" pass.
                            int age_number = -1;
                            try {
                                age_number = Integer.parseInt(age);
                            } catch (Throwable e) {

                            }
                            if (age_number < 0 || age_number > 200) {
                                Toast.makeText(activity, "用户年龄不合法", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // A disease chosen earlier sends NEXT3; otherwise NEXT2 is sent,
                            // routing the activity to a different step.
                            if (disease != null && !"".equals(disease)) {
                                NEXT = NEXT3;
                            } else {
                                NEXT = NEXT2;
                            }
                            MobClickAgentUtil.onEvent(activity, "diagnosis_start");
                            next();
                        }
                    }
                }
            });

            mHeadContainer = (LinearLayout) this.inflatedView.findViewById(R.id.diagnosis_head_container);
            mDescriptionView = (TextView) this.inflatedView.findViewById(R.id.description);
        }
        // This runs on every show(). A guest gets a blanked form, with the gender, age and disease
        // picked before dropped; a logged-in user gets the cards rebuilt and Next enabled.
        if (!activity.getLogin()) {
            gender = null;
            age = null;
            disease = null;
            mUnLogin.setVisibility(View.VISIBLE);
            mHasLogin.setVisibility(View.GONE);
            mGenderSelect.setBackgroundResource(R.drawable.detail_filter_bkg_rest_defalut);
            mMaleTextView.setTextColor(0xff836033);
            mFemaleTextView.setTextColor(0xff836033);
            mDiseaseTitle.setText("疾病");
            mAge.setText("");
        } else {
            mUnLogin.setVisibility(View.GONE);
            mHasLogin.setVisibility(View.VISIBLE);
            showLoginInfo();
            // Logged-in users always get Next enabled, because age comes from whichever card is
            // selected rather than from the typed field.
            mNextSwitch = true;
            mNextBtn.setSelected(true);
        }
    }

    /**
     * Builds one member card from the SharedPreferences file named by key and appends it to
     * mHeadContainer; nothing happens when key or personalId is null. Missing entries read as
     * empty strings, which leave the layout's default text in place.
     */
    private void addHeadIcon(String key, final String personalId, boolean fromMain) {
        if (key != null && personalId != null) {
            final RelativeLayout personInfo = (RelativeLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.diagnosis_head, mHeadContainer, false);

            SharedPreferences sharedPreferences = activity.getSharedPreferences(key,
                    Activity.MODE_PRIVATE);
            String nickname = sharedPreferences.getString("nickname", "");
            // These locals shadow the gender and age fields, so the field is written through
            // this.age further down.
            String gender = sharedPreferences.getString("gender", "");
            String age = sharedPreferences.getString("age", "");
            String birthday = sharedPreferences.getString("birthday", "");
            String head_url = sharedPreferences.getString("headiconurl", "");
            String constitution_name = sharedPreferences.getString("constitutionname", "");
            String constitution_info = sharedPreferences.getString("constitutioninfo", "");
            long constitution_time = sharedPreferences.getLong("constitutiontime", -1);

            // Counts how many of age and gender were shown; the separator line between them is
            // made visible only when the count reaches 2.
            int delimitSwitch = 0;

            int age_number = 0;
            TextView nicknameView = (TextView) personInfo.findViewById(R.id.dianosis_head_nickname);
            if (!"".equals(nickname)) {
                nicknameView.setText(nickname);
            }

            TextView ageView = (TextView) personInfo.findViewById(R.id.dianosis_head_age);
            if (!"".equals(birthday)) {
                try {
                    
                    // Date.getYear() returns the year minus 1900, and the same 1900 is subtracted
                    // from the part of the birthday before the first dot, so the offsets cancel: a
                    // year part of Y gives an age equal to the current year minus Y. A year part
                    // that fails to parse is caught, leaving the stored age string in place and
                    // age_number at 0.
                    int now = new Date().getYear();
                    int birthyear = Integer.parseInt(birthday.split("\\.")[0])-1900;
                    age = (now-birthyear)+"";//当前时间减去年份，即年龄
                    age_number = (now-birthyear);
                    ageView.setText((now-birthyear) + "岁");
                    delimitSwitch++;
                } catch (Throwable e) {
                }
            }
            TextView genderView = (TextView) personInfo.findViewById(R.id.dianosis_head_gender);
            if (!"".equals(gender)) {
                genderView.setText("0".equals(gender) ? "男" : "女");
                delimitSwitch++;
            }
            NetWorkImageView imageView = (NetWorkImageView) personInfo.findViewById(R.id.head_icon);

            // With a head URL, the loaded bitmap is passed through BitmapUtils.getCroppedBitmap
            // before display. Without one, a default male or female image is set only for a known
            // gender and a birthday-derived age above 12; otherwise the layout's own image stays.
            if (!"".equals(head_url)) {
                imageView.setCallback(new NetWorkImageView.Callback() {

                    @Override
                    public Bitmap onLoadImageFinished(Bitmap bitmap) {
                        return BitmapUtils.getCroppedBitmap(bitmap);
                    }

                    @Override
                    public void onLoadImageFailed() {
                    }
                });
                imageView.setUrl(head_url);
            } 
            else {
                if ("0".equals(gender) && age_number > 12) {
                    imageView.setImageResource(R.drawable.male_default_s);
                } else if ("1".equals(gender) && age_number > 12) {
                    imageView.setImageResource(R.drawable.female_default_s);
                }
            }

            int isMain = 0;

            // The account's own entry, or a card flagged fromMain, starts selected and becomes
            // currentPersonInfo. Assist keys carry an "@@@" suffix, so they never match UID here.
            // isMain 1 later sends this card's edit button to EditMain instead of EditAssit.
            if (key.equals(BaseConfigration.UID)) {
                personInfo.setSelected(true);
                isMain = 1;
                currentPersonInfo = personInfo;
            } else if (fromMain) {
                personInfo.setSelected(true);
                isMain = 1;
                currentPersonInfo = personInfo;
            }

            UserInfo userInfo = new UserInfo(nickname, age, gender, head_url, isMain, personalId, birthday,
                    constitution_name, constitution_info, constitution_time);
            personInfo.setTag(userInfo);
            // Only the selected card seeds this.age, so after a full rebuild the age reflects the
            // main card.
            if (personInfo == currentPersonInfo) {
                this.age = ((UserInfo) currentPersonInfo.getTag()).getAge();
            }

            // Tapping another card moves the selection highlight and copies that member's age into
            // this.age; tapping the card that is already selected changes nothing.
            personInfo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (DiagnosisViewStep1.this.currentPersonInfo != personInfo) {
                        DiagnosisViewStep1.this.currentPersonInfo.setSelected(false);
                        DiagnosisViewStep1.this.currentPersonInfo = personInfo;
                        DiagnosisViewStep1.this.currentPersonInfo.setSelected(true);
                        DiagnosisViewStep1.this.age =
                                ((UserInfo) DiagnosisViewStep1.this.currentPersonInfo.getTag())
                                        .getAge();
                    }
                }
            });

            LinearLayout mEditBtn = (LinearLayout) personInfo.findViewById(R.id.dianosis_edit);
            mEditBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    MobClickAgentUtil.onEvent(activity, "diagnosis_edit_member");
                    UserInfo userInfo = (UserInfo) personInfo.getTag();
                    if (userInfo.getIsMain() == 0) {
                        activity.EditAssit(userInfo);
                    } else {
                        activity.EditMain();
                    }
                }
            });
            if (delimitSwitch == 2) {
                View mDelimiter = personInfo.findViewById(R.id.delimitline);
                mDelimiter.setVisibility(View.VISIBLE);
            }
            mHeadContainer.addView(personInfo);
        }
    }

    /**
     * Either rebuilds all cards locally or starts a server fetch. The local path clears the
     * container and selection first, adds the main account card, then adds one card per
     * comma-separated id in the "assists" entry, each read from a preferences file named UID +
     * "@@@" + id. The main person id falls back to the UID itself when "personalid" is absent.
     */
    private void showLoginInfo() {

        if(!BaseConfigration.fromServerALL){
            currentPersonInfo = null;
            mHeadContainer.removeAllViews();

            SharedPreferences sharedPreferences = activity.getSharedPreferences(BaseConfigration.UID,
                    Activity.MODE_PRIVATE);
            String person_id = sharedPreferences.getString("personalid", BaseConfigration.UID);
            addHeadIcon(BaseConfigration.UID, person_id, true);

            String assitsStr = sharedPreferences.getString("assists", "");
            if (!"".equals(assitsStr)) {
                String[] assits = assitsStr.split(",");
                for (String assist : assits) {
                    addHeadIcon(BaseConfigration.UID + "@@@" + assist, assist, false);
                }
            }
            
        }
        else{
            // Any earlier request is flagged stopped before a new one replaces it in showTask.
            if(showTask != null){
                showTask.setStopped(true);
            }
            
            showTask = new AsyncNetWorkTask(new ShowUserCallBack(this),PERSONSHOW+"&uid="+BaseConfigration.UID,
                    AsyncNetWorkTask.GET,ShowUserCallBack.MAINUPDATEREQ);
            showTask.execute();
        }
    }

    @Override
    public void hide() {
    }

    /**
     * Needs show() to have run first, since it writes views that show() looks up. A chosen disease
     * replaces the placeholder title and hides the description text.
     */
    public void setDisease(String disease) {
        this.disease = disease;
        mDiseaseTitle.setText(disease);
        mDescriptionView.setVisibility(View.GONE);
    }

    /**
     * Restores the placeholder title and the description; with disease null, pressing Next sends
     * NEXT2 again.
     */
    public void cancelDisease() {
        this.disease = null;
        mDiseaseTitle.setText("疾病");
        mDescriptionView.setVisibility(View.VISIBLE);
    }

    @Override
    public void back() {
        // Stops a pending user-info fetch and hides the spinner before handing control back to the
        // activity.
        if(showTask != null){
            showTask.setStopped(true);
        }
        cancelLoadingAnim();
        activity.back();
    }

    @Override
    public void next() {
        if(activited){
            activited = false;
      

            // Hides the keyboard the age field may have opened, before leaving the screen.
            imm.hideSoftInputFromWindow(mAge.getWindowToken(), 0);

            // Guests pass the raw gender and age strings, which are still null when arriving
            // through the disease row straight after a reset. Logged-in users pass the selected
            // card's UserInfo, which is skipped when no card is selected.
            if (!activity.getLogin()) {
                activity.setGender(gender);
                activity.setAge(age);
            } else {
                if (currentPersonInfo != null && currentPersonInfo.getTag() != null) {
                    activity.setUserInfo((UserInfo) currentPersonInfo.getTag());
                }
            }
            activity.setDisease(this.disease);
            
            if (showTask != null) {
                showTask.setStopped(true);
            }
            
            // Only the NEXT3 path shows the spinner; cancelLoadingAnim hides it again.
            if(NEXT == NEXT3){
                showLoadingAnim();
            }
            activity.next(NEXT);
        }
    }
    
    private void showLoadingAnim(){
        
        mLoadingContainer.setVisibility(View.VISIBLE);
        anim_rotate.start();
    }
    
    /**
     * Hides the spinner container, then rewinds and stops the rotation; back() also calls this
     * before leaving.
     */
    @Override
    public void cancelLoadingAnim(){
       
        mLoadingContainer.setVisibility(View.GONE);
        anim_rotate.reset();
        anim_rotate.cancel();
    }

    @Override
    public void showUserCallback(int requestCode) {
        showLoginInfo();
    }

}
