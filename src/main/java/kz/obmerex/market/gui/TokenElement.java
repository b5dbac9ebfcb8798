/*
 * Adapts a token detail to the Element contract, with the add permission fixed by the caller at
 * construction.
 */
package kz.obmerex.market.gui;

import kz.obmerex.market.common.TokenDetail;

public class TokenElement extends Element {
	private TokenDetail tokenDetail;
	private boolean enableAdd;

	public TokenElement(TokenDetail tokenDetail, boolean enableAdd) {
		this.tokenDetail = tokenDetail;
		this.enableAdd = enableAdd;
	}

	public TokenDetail getTokenDetail() {
		return tokenDetail;
	}

	/**
	 * Replacing the detail changes the name that getName reports, but leaves enableAdd unchanged.
	 */
	public void setTokenDetail(TokenDetail tokenDetail) {
		this.tokenDetail = tokenDetail;
	}

	@Override
	public boolean isEnableAdd() {
		return enableAdd;
	}

	@Override
	String getName() {
		return tokenDetail.getName();
	}

}
