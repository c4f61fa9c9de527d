package cn.dallevan.base.param;

import java.util.HashMap;

/**
 * Named parameters of a remote call, sent as a JSON object.
 */
public class SDKParams extends HashMap<String, Object> {
}
