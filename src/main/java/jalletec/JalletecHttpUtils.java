/*
 * Declares postFile for sending a file with form fields and a progress bar; its body is empty, so
 * calling it has no effect.
 */
package jalletec;

import java.io.File;
import java.util.HashMap;

import javax.swing.JProgressBar;

public class JalletecHttpUtils
{
    public JalletecHttpUtils()
    {
        
    }
    public void postFile(String address, File sourceFile,  
            HashMap<String,String> pairs, JProgressBar bar)
    {
    }
}
