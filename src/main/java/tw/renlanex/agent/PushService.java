/*
 * Subclasses JPush's JCommonService unchanged, giving the app its own push service class.
 */
package tw.renlanex.agent;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {

}
