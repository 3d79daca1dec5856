/*
 * Gathers file-system details for an Hfs tap. The modified time is always read; size, block size,
 * replication, directory parts and composite children are read only when extended info is enabled.
 * Each lookup has its own try block, so a failure leaves only that field null or empty and is
 * logged at debug. Parts and children are built recursively through infoFactory.createTapInfo,
 * using this tap's config, kind, parent and tags.
 */
package driven.management.cascading3.info.hfs;

import cascading.tap.CompositeTap;
import cascading.tap.Tap;
import cascading.tap.hadoop.Hfs;

import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HfsTapInfo extends TapInfo<Configuration> {
  private static final Logger LOG = LoggerFactory.getLogger(HfsTapInfo.class);

  public HfsTapInfo(TapInfoParam<Configuration> tapInfoParam) {
    super(tapInfoParam);
  }

  @Override
  public TapInfo<Configuration> build() {
    Hfs hfs = (Hfs) tap;
    try {
      // File statuses are reset before the modified-time read and again in finally, so they are
      // reset even when the read throws.
      hfs.resetFileStatuses();
      modifiedTime = hfs.getModifiedTime(getConfig());
    } catch (Exception exception) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(tap.getIdentifier(), exception);
      }
      modifiedTime = null;
    } finally {
      hfs.resetFileStatuses();
    }

    // Without extended info, only the modified time is set and the other fields are left
    // untouched.
    if (!isEnableExtendedInfo()) {
      return this;
    }

    try {
      size = hfs.getSize(getConfig());
    } catch (Exception exception) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(tap.getIdentifier(), exception);
      }
      size = null;
    }
    try {
      blocksize = hfs.getBlockSize(getConfig());
    } catch (Exception exception) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(tap.getIdentifier(), exception);
      }
      blocksize = null;
    }
    try {
      replication = hfs.getReplication(getConfig());
    } catch (Exception exception) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(tap.getIdentifier(), exception);
      }
      replication = null;
    }
    try {
      if (!hfs.resourceExists(getConfig())) {
        parts = Collections.emptyList();
      }
      // For a directory, each child identifier becomes a new Hfs with the same scheme and is
      // turned into a nameless tap info.
      if (hfs.isDirectory(getConfig())) {
        String[] partIdentifiers = hfs.getChildIdentifiers(getConfig());
        parts = new ArrayList<TapInfo>(partIdentifiers.length);
        for (int i = 0; i < partIdentifiers.length; i++) {
          parts.add(infoFactory.createTapInfo(appId, null, new Hfs(hfs.getScheme(),
                                                                   partIdentifiers[i]),
                                              getConfig(), kind, parentId, parentType, tags));
        }
      }
    } catch (Exception exception) {
      LOG.debug(tap.getIdentifier(), exception);
      // Any failure while listing leaves parts empty rather than partly filled.
      parts = Collections.emptyList();
    }

    // Non-composite taps get an empty children list; composite taps get one info per child tap, in
    // iterator order.
    if (!(tap instanceof CompositeTap)) {
      children = Collections.emptyList();
    } else {
      children = new ArrayList<TapInfo>();
      Iterator<Tap> childTaps = ((CompositeTap) tap).getChildTaps();
      while (childTaps.hasNext()) {
        children.add(
            infoFactory.createTapInfo(appId, null, childTaps.next(), getConfig(), kind, parentId,
                                      parentType, tags));
      }
    }

    return this;
  }

  @Override
  public Integer getNumBlocks() {
    Long blockSize = getBlockSize();
    // A missing or zero block size gives 0 blocks instead of dividing by zero; so does a missing size.
    if (blockSize == null || blockSize == 0 || getSize() == null) {
      return 0;
    }
    // Rounds up, for example a size of 300 with a block size of 128 gives 2.34, which becomes 3
    // blocks.
    return (int) Math.ceil(((double) getSize()) / blockSize);
  }
}
