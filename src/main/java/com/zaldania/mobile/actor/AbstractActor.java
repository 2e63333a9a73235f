package com.zaldania.mobile.actor;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.Logger;

public abstract class AbstractActor implements Actionable {
	/**
	 * Taken from the runtime class, so logs carry the concrete subclass name.
	 */
	final String CNAME = this.getClass().getSimpleName();

	/**
	 * task 시작
	 */
	@Override
	public void act() {
		// Fixed order; an overriding prefetch drops the start log unless it calls super.
		prefetch();
		fetch();
		postfetch();
	}

	/**
	 * task 시작시 로그 출력
	 */
	protected void prefetch() {
		if (Constants.DEBUG) {
			Logger.d(CNAME, CNAME + " started");
		}
	}

	/**
	 * task 종료시 수행할 작업
	 */
	protected void postfetch() {

	}

	/**
	 * task 실제 작업
	 */
	protected abstract void fetch();
}
