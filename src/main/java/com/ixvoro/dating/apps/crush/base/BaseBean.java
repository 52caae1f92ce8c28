package com.ixvoro.dating.apps.crush.base;

import java.io.Serializable;

/**
 * Base bean in application
 */
public class BaseBean implements Serializable {

}
