package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

// SKELETON issue15
public class ArticleDetails {
}
