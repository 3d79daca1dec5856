/*
 * Parses a comma- or whitespace-separated list of URLs into HTTP hosts and keeps one of them
 * active. nextHost cycles through them round-robin. getActiveHost and nextHost are synchronized,
 * so readers never see the active host mid-switch.
 */
package driven.common.rest;

import driven.DrivenException;
import driven.org.apache.http.HttpHost;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverHosts {
    static final Logger LOG = LoggerFactory.getLogger(FailoverHosts.class);

    final String hosts;
    final List<HttpHost> list;
    HttpHost active;
    Iterator<HttpHost> iterator;

    public FailoverHosts(String commaDelimited) {
        hosts = commaDelimited;
        list = new ArrayList<HttpHost>();
        // The pattern splits "a, b c" into a, b and c; each item must be a full URL with a
        // protocol, or it is skipped with a warning.
        for (String item : Arrays.asList(hosts.split("\\s*(,|\\s)\\s*"))) {
            try {
                URL url = new URL(item);
                list.add(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()));
            } catch (MalformedURLException e) {
                // log the malformed parameter
                LOG.warn("{} is malformed URL and will not be used as a Driven host.", item);
            }
        }
        if (list.size() == 0) throw new DrivenException("no valid driven hosts provided");
        iterator = list.iterator();
        active = iterator.next();
    }

    public int getHostCount() {
        return list.size();
    }

    public synchronized HttpHost getActiveHost() {
        return active;
    }

    public List<HttpHost> getHosts() {
        return list;
    }

    public synchronized void nextHost() {
        // Wraps to the start after the last host, so with hosts A and B the sequence is A, B, A.
        if (!iterator.hasNext()) iterator = list.iterator();
        active = iterator.next();
    }
}
