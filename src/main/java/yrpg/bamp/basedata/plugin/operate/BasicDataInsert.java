package yrpg.bamp.basedata.plugin.operate;

import yrpg.bamp.basedata.common.BasicDataInsertEntity;

/**
 * Contract with one method that inserts basic data described by a BasicDataInsertEntity.
 */
public interface BasicDataInsert{

    void dataInsert(BasicDataInsertEntity bie);
}
