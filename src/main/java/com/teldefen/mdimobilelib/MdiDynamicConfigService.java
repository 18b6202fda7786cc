package com.teldefen.mdimobilelib;

import android.app.Activity;
import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Downloads a new config and the menu icons it names into the app's files folder
 * "mdiDynamicConfig", where the model and the reveal menu load them from. A config that fails to
 * download or to parse, or whose icons fail, leaves the current one in place.
 */
public class MdiDynamicConfigService {

    private static final String CONFIG_FILE = "config.xml";

    /** What the service is doing, or how its last update ended. */
    public String status = "Idle";

    private final IMdiDynamicConfigServiceDelegate _delegate;
    private final AQuery _aq;
    private final Context _context;
    private final File _folder;
    private List<XmlDom> _domains = new ArrayList<XmlDom>();
    private Object _update;     // the running update; null when none runs

    public MdiDynamicConfigService(Activity activity, IMdiDynamicConfigServiceDelegate delegate) {
        _delegate = delegate;
        _aq = new AQuery(activity);
        _context = activity.getBaseContext();
        _folder = new File(_context.getFilesDir(), "mdiDynamicConfig");
    }

    /** Requests to an address under a basicauth domain's loginBaseUri carry its credentials. */
    public void setAuthCredentials(List<XmlDom> domains) {
        _domains = domains;
    }

    public void updateConfigData(String configUri, List<XmlDom> domains) {
        MdiUtils.log(this, "updateConfigData " + configUri);
        setAuthCredentials(domains);
        final Object update = new Object();
        _update = update;
        status = "Updating";
        _delegate.configUpdateInitiated();
        _get(configUri, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String xml, AjaxStatus s) {
                if (_update != update)
                    return;
                if (xml == null) {
                    _fail("config download failed (" + s.getCode() + ")");
                    return;
                }
                XmlDom config;
                try {
                    config = new XmlDom(xml);
                } catch (SAXException e) {
                    _fail("config is malformed");
                    return;
                }
                Set<String> icons = new LinkedHashSet<String>();
                for (XmlDom icon : config.tags("icon"))
                    icons.add(icon.text().trim());
                _fetchImages(update, config.text("imagesFolderUri"), new ArrayList<String>(icons), new ArrayList<byte[]>(), xml);
            }
        });
    }

    private void _fetchImages(final Object update, final String folderUri, final List<String> names,
                              final List<byte[]> images, final String xml) {
        if (images.size() == names.size()) {
            _store(xml, names, images);
            return;
        }
        final String name = names.get(images.size());
        _get(folderUri + name, byte[].class, new AjaxCallback<byte[]>() {
            @Override
            public void callback(String url, byte[] data, AjaxStatus s) {
                if (_update != update)
                    return;
                if (data == null) {
                    _fail("image " + name + " download failed (" + s.getCode() + ")");
                    return;
                }
                images.add(data);
                _fetchImages(update, folderUri, names, images, xml);
            }
        });
    }

    private void _store(String xml, List<String> names, List<byte[]> images) {
        try {
            _folder.mkdirs();
            // Each image goes where the reveal menu looks for it.
            for (int i = 0; i < names.size(); i++)
                _write(new File(MdiUtils.getImageFullPath(names.get(i), _folder, _context)), images.get(i));
            _write(new File(_folder, CONFIG_FILE), xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            _fail("config could not be stored: " + e.getMessage());
            return;
        }
        _update = null;
        status = "Idle";
        _delegate.configDataUpdated();
    }

    private void _write(File target, byte[] data) throws IOException {
        File part = new File(target.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(data);
        }
        if (!part.renameTo(target))
            throw new IOException("cannot replace " + target.getName());
    }

    private void _fail(String reason) {
        MdiUtils.log(this, "update failed: " + reason);
        _update = null;
        status = "Idle (last update failed: " + reason + ")";
        _delegate.configUpdateFailed();
    }

    private <T> void _get(String url, Class<T> type, AjaxCallback<T> cb) {
        cb.url(url).type(type).header("User-Agent", _delegate.getUserAgentString(this));
        for (XmlDom domain : _domains) {
            String base = domain.text("loginBaseUri");
            if (domain.attr("type").toLowerCase().contains("basicauth") && base != null
                    && url.toLowerCase().contains(base.toLowerCase())) {
                _aq.auth(new BasicHandle(domain.text("userName"), domain.text("password")));
                break;
            }
        }
        _aq.ajax(cb);
    }

    /** The downloaded file of that name, or null when there is none. */
    public File getDownloadedFile(String name) {
        File file = new File(_folder, name);
        return file.isFile() ? file : null;
    }

    /** Drops the downloaded config and its images, so the bundled config is used again. */
    public void removeActiveConfig() {
        File[] files = _folder.listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }
    }

    /** Drops the running update: what it would still receive is ignored. */
    public void cancelUpdate() {
        if (_update != null) {
            _update = null;
            status = "Idle (update cancelled)";
        }
    }

    public boolean isConfigDataReady() {
        return getDownloadedFile(CONFIG_FILE) != null;
    }

    public boolean isUpdating() {
        return _update != null;
    }
}
