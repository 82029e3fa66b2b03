/*
 * Account menu shown once the pay password has been verified or set. onCreateView inflates the
 * layout and registers this fragment as the click listener for six rows. onClick maps a row's id
 * to the activity it starts: gift, balance, recharge center and recommended awards. The points and
 * rechargeable-card rows have no case, so their clicks reach default and open nothing.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.balance.MyBalanceActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order.MyOrderActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.recommendedawards.RecommendedAwardsActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.regardgift.RegardGiftActivity;

public class AccountMainFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * The row views are only read inside onCreateView to attach the listener, and every click
	 * comes back to onClick with the row's id.
	 */
	private RelativeLayout relativelayout_rechargecenter;
	private RelativeLayout relativelayout_balance;
	private RelativeLayout relativelayout_recommendedawards;
	private RelativeLayout relativelayout_mypoints;
	private RelativeLayout relativelayout_regardgift;
	private RelativeLayout relativelayout_rechargeablecard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.mine_accountmain_fragment, container,false);
		//充值中心
		relativelayout_rechargecenter = (RelativeLayout) view.findViewById(R.id.relativelayout_rechargecenter);
		relativelayout_rechargecenter.setOnClickListener(this);
		//余额
		relativelayout_balance = (RelativeLayout) view.findViewById(R.id.relativelayout_balance);
		relativelayout_balance.setOnClickListener(this);
		//推荐有奖
		relativelayout_recommendedawards = (RelativeLayout) view.findViewById(R.id.relativelayout_recommendedawards);
		relativelayout_recommendedawards.setOnClickListener(this);
		//我的积分
		relativelayout_mypoints = (RelativeLayout) view.findViewById(R.id.relativelayout_mypoints);
		relativelayout_mypoints.setOnClickListener(this);
		//赠送礼物 
		relativelayout_regardgift = (RelativeLayout) view.findViewById(R.id.relativelayout_regardgift);
		relativelayout_regardgift.setOnClickListener(this);
		//我的充值卡
		relativelayout_rechargeablecard = (RelativeLayout) view.findViewById(R.id.relativelayout_rechargeablecard);
		relativelayout_rechargeablecard.setOnClickListener(this);
		
		return view;
	}

	/**
	 * Each case starts its activity with getActivity() as context; the println calls only write to
	 * standard output.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relativelayout_regardgift:
			System.out.println("click relativelayout_regardgift");
			startActivity(new Intent(getActivity(), RegardGiftActivity.class));
			break;
		case R.id.relativelayout_balance:
			System.out.println("click relativelayout_balance");
			startActivity(new Intent(getActivity(), MyBalanceActivity.class));
			break;
		
		// The recharge-center row opens MyOrderActivity.
		case R.id.relativelayout_rechargecenter:
			System.out.println("click relativelayout_balance");
			startActivity(new Intent(getActivity(), MyOrderActivity.class));
			break;
			
		case R.id.relativelayout_recommendedawards:
			System.out.println("click relativelayout_recommendedawards");
			startActivity(new Intent(getActivity(), RecommendedAwardsActivity.class));
			break;
		default:
			break;
		}
	}

}
