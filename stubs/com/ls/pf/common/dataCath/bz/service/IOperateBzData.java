package com.ls.pf.common.dataCath.bz.service;

import com.ls.pf.common.dataCatch.bz.bo.ObjectBz;

import java.util.List;

/**
 * Stand-in for the platform data cache's service: writes terminal documents into the public cache
 * and into the SQR cache.
 */
public interface IOperateBzData {

	void saveObj(List<ObjectBz> list);

	void saveObjSQR(List<ObjectBz> list);
}
