/*
 * Runs every activity's layout through LayoutHelper.adaptViewTree before it is attached, so that
 * each subclass gets the adjusted view tree just by calling setContentView.
 */
package com.talvetix.android.im.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.talvetix.android.im.util.LayoutHelper;

public class BaseActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// The root must be a ViewGroup for the cast to hold. It is inflated with no parent, so it
		// is adapted while detached and then handed to the framework.
		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		LayoutHelper.adaptViewTree(this, viewGroup);
		super.setContentView(viewGroup);
	}

}
