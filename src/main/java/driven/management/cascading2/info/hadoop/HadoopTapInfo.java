/*
 * Fills a TapInfo from an Hfs tap on a JobConf. The modification time is always read; size, block
 * size, replication, part files and composite children are read only when extended info is
 * enabled. Each probe catches its own exception, logs it at debug and leaves that value null or
 * empty, so one failing filesystem call does not stop the others. Part and child infos are built
 * recursively through the info factory with the same kind, parent and tags.
 */
package driven.management.cascading2.info.hadoop;

import cascading.tap.CompositeTap;
import cascading.tap.Tap;
import cascading.tap.hadoop.Hfs;

import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;
import driven.management.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.hadoop.mapred.JobConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopTapInfo extends TapInfo<JobConf> {
  private static final Logger LOG = LoggerFactory.getLogger(HadoopTapInfo.class);

  public HadoopTapInfo(TapInfoParam<JobConf> tapInfoParam) {
    super(tapInfoParam);
  }

  @Override
  public TapInfo<JobConf> build() {
    Hfs hfs = (Hfs)tap;

    try {
      // very hacky way to flush the internal state of the tap
      ReflectUtil.setInstanceFieldIfExistsSafe(hfs, "statuses", null);

      modifiedTime = hfs.getModifiedTime(getConfig());
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(tap.getIdentifier(), e);
      }
      modifiedTime = null;
    } finally {
      // The field is cleared again whether or not the lookup threw, so the tap is always left with
      // it reset.
      ReflectUtil.setInstanceFieldIfExistsSafe(hfs, "statuses", null);
    }

    if (!isEnableExtendedInfo()) {
      return this;
    }

    try {
      size = hfs.getSize(getConfig());
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(tap.getIdentifier(), e);
      }
      size = null;
    }

    try {
      blocksize = hfs.getBlockSize(getConfig());
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(tap.getIdentifier(), e);
      }
      this.blocksize = null;
    }

    try {
      replication = hfs.getReplication(getConfig());
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(tap.getIdentifier(), e);
      }
      replication = null;
    }

    // part files
    try {
      if (!hfs.resourceExists(getConfig())) {
        parts = Collections.emptyList();
      }

      if (hfs.isDirectory(getConfig())) {
        // Each child path becomes a new Hfs with the parent's scheme, giving one part TapInfo per
        // entry in the directory.
        String[] partIdentifiers=hfs.getChildIdentifiers(getConfig());
        this.parts=new ArrayList<TapInfo>(partIdentifiers.length);
        for (int i=0; i<partIdentifiers.length; i++) {
          this.parts.add(infoFactory.createTapInfo(appId, null, new Hfs(hfs.getScheme(), partIdentifiers[i]), getConfig(), kind, parentId, parentType, tags));
        }
      }
    } catch (Exception e) {
      LOG.debug(tap.getIdentifier(), e);
      parts = Collections.emptyList();
    }

    // child taps (in case of composite)
    if (!(tap instanceof CompositeTap)) {
      // Taps that are not composite report an empty child list rather than null.
      children = Collections.emptyList();
    } else {
      children = new ArrayList<TapInfo>();
      Iterator<Tap> childTaps = ((CompositeTap)tap).getChildTaps();
      while (childTaps.hasNext()) {
        children.add(infoFactory.createTapInfo(appId, null, childTaps.next(), getConfig(), kind, parentId, parentType, tags));
      }
    }

    return this;
  }

  @Override
  public Integer getNumBlocks() {
    Long blockSize = getBlockSize();
    // An unknown or zero block size reports 0 blocks instead of dividing by zero; so does an unknown size.
    if (blockSize == null || blockSize == 0 || getSize() == null) {
      return 0;
    }

    // Rounds up so a partial last block counts; for example, size 300 with block size 128 gives
    // ceil(2.34) = 3.
    return (int) Math.ceil((double)getSize() / blockSize);
  }
}
