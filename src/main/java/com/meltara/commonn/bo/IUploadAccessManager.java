package com.meltara.commonn.bo;

import com.meltara.commonn.user.bean.IAppUserBean;

/**
 * Decides whether a user may upload under the given settings and file name.
 */
public interface IUploadAccessManager {

	public boolean hasAccess(FileUploaderFactory.UploadSettingBean pUploadSettingBean, String pFileName, IAppUserBean pUserBean) throws Exception;
}
