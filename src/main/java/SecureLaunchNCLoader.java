import com.zaldatix.LocalizedPropertyLoader;

import java.util.Locale;

/**
 * The launcher's localized strings: securelaunchmessages_<locale>.properties read through this
 * class's loader (see LocalizedPropertyLoader); a null locale means the default locale's language.
 */
public class SecureLaunchNCLoader extends LocalizedPropertyLoader
{
    public SecureLaunchNCLoader(String locale)
    {
        super(SecureLaunchNCLoader.class.getClassLoader(), "securelaunchmessages",
              (locale != null) ? locale : Locale.getDefault().getLanguage());
    }
}
