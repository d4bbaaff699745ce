/*
 * Stand-in for the editable-properties library's reader of localization files. For a base path
 * ".../app" it reads ".../app.locprop" as the base locale (Locale.ROOT) and each ".../app_<locale>.locprop"
 * (such as app_fr.locprop or app_fr_CA.locprop) as that locale.
 */
package com.ralnoro.storage.editableproperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Reads the localization files of a base path.
 */
public final class LocalizationUtil
{
    private static final String EXTENSION = ".locprop";
    private static final Pattern LOCALE = Pattern.compile("_([a-zA-Z]{2,3})(?:_([a-zA-Z]{2}))?");

    private LocalizationUtil()
    {
    }

    /**
     * @param logger the log for the files read
     * @param base the base path, without extension
     * @return the files' sections by locale
     */
    public static Map<Locale, SectionedPropertyMap> getMultiLocaleProperties(Logger logger, File base) throws IOException
    {
        Map<Locale, SectionedPropertyMap> all = new LinkedHashMap<Locale, SectionedPropertyMap>();
        File folder = base.getAbsoluteFile().getParentFile();
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names)
        {
            if (!name.startsWith(base.getName()) || !name.endsWith(EXTENSION))
            {
                continue;
            }
            String suffix = name.substring(base.getName().length(), name.length() - EXTENSION.length());
            Matcher matcher = LOCALE.matcher(suffix);
            Locale locale = suffix.length() == 0 ? Locale.ROOT
                : matcher.matches() ? new Locale(matcher.group(1), matcher.group(2) == null ? "" : matcher.group(2)) : null;
            if (locale != null)
            {
                logger.debug("Reading " + new File(folder, name));
                all.put(locale, read(new FileInputStream(new File(folder, name))));
            }
        }
        return all;
    }

    /**
     * @param logger the log for the files read
     * @param url the URL of the file the localization files belong to; for a file URL its localization
     *            files are read as for its path without extension, for another URL only the base one
     * @return the files' sections by locale
     */
    public static Map<Locale, SectionedPropertyMap> getMultiLocalePropertiesFromURL(Logger logger, URL url)
        throws IOException
    {
        String path = url.toString();
        String base = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(0, path.lastIndexOf('.')) : path;
        try
        {
            if (url.getProtocol().equals("file"))
            {
                return getMultiLocaleProperties(logger, new File(new URL(base).toURI()));
            }
        }
        catch (URISyntaxException e)
        {
            throw new IOException(e);
        }
        Map<Locale, SectionedPropertyMap> all = new LinkedHashMap<Locale, SectionedPropertyMap>();
        try
        {
            all.put(Locale.ROOT, read(new URL(base + EXTENSION).openStream()));
        }
        catch (IOException e)
        {
            logger.debug("No localization file at " + base + EXTENSION);
        }
        return all;
    }

    /**
     * @param locales the locales read
     * @return the one of them for the default locale: the same locale, else its language, else the base
     *         locale; null when there is none
     */
    public static Locale getDefaultLocale(Collection<Locale> locales)
    {
        Locale wanted = Locale.getDefault();
        for (Locale candidate : new Locale[] { wanted, new Locale(wanted.getLanguage()), Locale.ROOT })
        {
            for (Locale locale : locales)
            {
                if (locale.equals(candidate))
                {
                    return locale;
                }
            }
        }
        return null;
    }

    private static SectionedPropertyMap read(InputStream in) throws IOException
    {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            return SectionedPropertyMap.read(reader);
        }
    }
}
