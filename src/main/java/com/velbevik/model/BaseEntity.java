package com.velbevik.model;

import com.velbevik.dao.services.ServiceTask;
import com.velbevik.net.Listable;

/**
 * Common abstract base type implementing ServiceTask and Listable.
 */
public abstract class BaseEntity implements ServiceTask, Listable {
	
}
