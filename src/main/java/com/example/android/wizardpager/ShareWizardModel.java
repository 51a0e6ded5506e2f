/*
 * Defines the share wizard's four pages in display order: choosing friends, inviting them, sending
 * through Messenger and promotion. The list built in onNewRootPageList is also kept in the public
 * pageList field, which the page classes reach by casting their callbacks to this model so their
 * fragments can look up sibling pages.
 */
package com.example.android.wizardpager;

import android.content.Context;

import com.example.android.wizardpager.pages.InviteFriendsPage;
import com.example.android.wizardpager.pages.PromoteIkaraPage;
import com.example.android.wizardpager.pages.SelectFriendsPage;
import com.example.android.wizardpager.pages.ShareMessengerPage;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.PageList;

/**
 * The set of pages to display in the wizard.
 */
public class ShareWizardModel extends AbstractWizardModel {
    /**
     * Assigned in onNewRootPageList and read by InviteFriendsPage and PromoteIkaraPage through a
     * cast of their callbacks.
     */
    public PageList pageList;
    public ShareWizardModel(Context context) {
        super(context);
    }

    @Override
    protected final PageList onNewRootPageList() {
        pageList=new PageList(
        		new SelectFriendsPage(mContext, this,"Chọn bạn"),
                new InviteFriendsPage(mContext, this, "Mời bạn"),
                new ShareMessengerPage(mContext, this, "Gửi Messenger"),
                new PromoteIkaraPage(mContext, this, "Thông Báo")
                );
        return pageList;
    }
}
