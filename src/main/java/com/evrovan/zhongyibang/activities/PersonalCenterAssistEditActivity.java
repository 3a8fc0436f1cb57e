/*
 * Reuses the profile form of PersonalCenterEditActivity for a family member, replacing only how
 * the form is filled and where it is saved. load takes the member from the "userinfo" extra;
 * without that extra the form starts blank and saving adds a member, and with it saving modifies
 * that member by its person id.
 */
package com.evrovan.zhongyibang.activities;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.UserInfo;

/**
 * 添加或编辑家庭成员，没有userinfo时为添加；表单、保存和返回同PersonalCenterEditActivity
 */
public class PersonalCenterAssistEditActivity extends PersonalCenterEditActivity {

	private static final String ADDURL = "http://zhongyi.evrovan.com/tcm/?op=zyb_add_assist&mid=";

	private UserInfo userInfo;

	@Override
	protected void load() {
		// Null when the page is opened without a member, which selects add mode here and in
		// saveUrl.
		userInfo = getIntent().getParcelableExtra("userinfo");
		// Add mode must start blank: init then calls setGender("") and shows an empty birthday,
		// because the parent's values from preferences are never loaded.
		headIcon = "";
		gender = "";
		birthday = "";
		if (userInfo != null) {
			mTitle.setText("编辑成员");
			mNickName.setText(userInfo.getNickname());
			headIcon = userInfo.getHead_url();
			gender = userInfo.getGender();
			birthday = userInfo.getBirthday();
		} else {
			mTitle.setText("添加成员");
		}
	}

	@Override
	protected String saveUrl(String info) {
		// Editing reuses the parent's modify endpoint with the member's person_id; adding uses
		// ADDURL with no person_id. Both take the uid from BaseConfigration.UID.
		if (userInfo != null) {
			return MODIFYURL + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&uid=" + BaseConfigration.UID
					+ "&person_id=" + userInfo.getPersonId() + "&info=" + info + "&app=zyb&os=android";
		}
		return ADDURL + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&uid=" + BaseConfigration.UID
				+ "&info=" + info + "&app=zyb&os=android";
	}
}
