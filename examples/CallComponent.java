/*
 * The example that plays the ServiSign service's part: it hands a page's call to the Mega adapter
 * and prints the answer. Run it in target/, where the build puts the component jar.
 */

import java.util.Arrays;

import com.lanmenex.servisign.adapter.custom.MegaCGGPKICryptAppletMACADPT;
import com.lanmenex.servisign.common.ErrorCode;

/**
 * 用法：CallComponent url className methodName [params...]
 */
public class CallComponent
{

    public static void main(String[] args)
    {
        // With fewer than three arguments copyOfRange throws; exactly three gives an empty
        // parameter list.
        Object[] params = Arrays.copyOfRange(args, 3, args.length, Object[].class);
        Object rtn = MegaCGGPKICryptAppletMACADPT.getAdapter().callMethod(args[0], args[1], args[2], params);
        // An Integer answer is a result code, so it is printed together with its ErrorCode
        // message.
        if (rtn instanceof Integer)
            System.out.println(rtn + " " + ErrorCode.getErrorMsg((Integer) rtn));
        else
            System.out.println(rtn);
    }
}
