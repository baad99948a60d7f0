package com.renlelia.qixin.search;

import java.util.List;

/**
 * 定义搜索策略
 */
public interface ISearchStrategy {

    /**
     * 查找符合条件的 SearchUpshot
     * 
     * @param keyWords 关键词
     * @return 符合条件的 SearchUpshot列表
     */
    public List<SearchUpshot> find(String keyWords);

}
