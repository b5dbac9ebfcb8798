/*
 * Adapts a storage detail and a separately supplied display name to the Element contract.
 */
package kz.obmerex.market.gui;

import kz.obmerex.market.common.StorageDetail;

public class StorageElement extends Element {
	private StorageDetail storageDetail;
	private String storageName;

	public StorageElement(StorageDetail storageDetail, String storageName) {
		this.storageDetail = storageDetail;
		this.storageName = storageName;
	}

	@Override
	boolean isEnableAdd() {
		// Adding is disabled whenever the wrapped storage reports itself as a token.
		return !storageDetail.getStorage().isToken();
	}

	@Override
	String getName() {
		return storageName;
	}

	public StorageDetail getStorageDetail() {
		return storageDetail;
	}

}
