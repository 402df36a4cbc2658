/*
 * Stand-in for the vendor's PKI component (Mega/MegaCGGPKICryptAppletMAC.jar), which can't be had
 * here. It is not the vendor's code: it holds only the members that the adapter calls by name, so
 * that the adapter's jobs can run. The build packs it as target/Mega/MegaCGGPKICryptAppletMAC.jar.
 */

import java.net.URI;

/**
 * 元件替身
 */
public class MegaCGGPKICryptApplet
{

    /**
     * 初始化，建立實例時呼叫一次
     */
    public void init()
    {
    }

    /**
     * 驗證網站
     *
     * @return 0：host為localhost 61908：元件尚未認證
     */
    public int VerifyURL(String url, int siteIndex)
    {
        try
        {
            if ("localhost".equals(new URI(url).getHost()))
                return 0;
        }
        catch (Exception e)
        {
            // 無法解析的URL不通過
        }
        return 61908;
    }
}
