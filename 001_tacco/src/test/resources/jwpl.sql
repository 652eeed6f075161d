-- JWPL test database: the tables of the Hibernate mappings in the JWPL jar
-- (de/tudarmstadt/ukp/wikipedia/api/hibernate/*.hbm.xml) and a few pages with text, links,
-- redirects and categories. Load: mariadb jwpl < 001_tacco/src/test/resources/jwpl.sql
SET FOREIGN_KEY_CHECKS = 0;
DROP TABLE IF EXISTS MetaData, Page, PageMapLine, Category, page_inlinks, page_outlinks, page_categories,
  page_redirects, category_inlinks, category_outlinks, category_pages;
CREATE TABLE MetaData (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, language VARCHAR(255),
  disambiguationCategory VARCHAR(255), mainCategory VARCHAR(255), nrofPages BIGINT, nrofRedirects BIGINT,
  nrofDisambiguationPages BIGINT, nrofCategories BIGINT, version VARCHAR(255)) DEFAULT CHARSET utf8;
CREATE TABLE Page (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, pageId INTEGER UNIQUE, name VARCHAR(255),
  text LONGTEXT, isDisambiguation BIT, INDEX nameIndex (name)) DEFAULT CHARSET utf8;
CREATE TABLE PageMapLine (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), pageID INTEGER,
  stem VARCHAR(255), lemma VARCHAR(255), INDEX name_index (name)) DEFAULT CHARSET utf8;
CREATE TABLE Category (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, pageId INTEGER UNIQUE, name VARCHAR(255),
  INDEX nameIndex (name)) DEFAULT CHARSET utf8;
CREATE TABLE page_inlinks (id BIGINT NOT NULL, inLinks INTEGER) DEFAULT CHARSET utf8;
CREATE TABLE page_outlinks (id BIGINT NOT NULL, outLinks INTEGER) DEFAULT CHARSET utf8;
CREATE TABLE page_categories (id BIGINT NOT NULL, pages INTEGER) DEFAULT CHARSET utf8;
CREATE TABLE page_redirects (id BIGINT NOT NULL, redirects VARCHAR(255)) DEFAULT CHARSET utf8;
CREATE TABLE category_inlinks (id BIGINT NOT NULL, inLinks INTEGER) DEFAULT CHARSET utf8;
CREATE TABLE category_outlinks (id BIGINT NOT NULL, outLinks INTEGER) DEFAULT CHARSET utf8;
CREATE TABLE category_pages (id BIGINT NOT NULL, pages INTEGER) DEFAULT CHARSET utf8;

INSERT INTO MetaData VALUES (1, 'english', 'Disambiguation', 'Contents', 7, 2, 0, 2, '1');
INSERT INTO Page VALUES
 (8424381, 8424381, 'Coronation_of_the_British_monarch', 'The coronation of the British monarch takes place in [[Westminster Abbey]]. The [[Archbishop of Canterbury|archbishop]] crowns the [[Monarchy of the United Kingdom|monarch]].\n\n[[Category:Coronations]]', 0),
 (2990157, 2990157, 'Westminster_Abbey', 'Westminster Abbey is a church in London. It has seen every [[Coronation of the British monarch|coronation]] since 1066.\n\n[[Category:Churches in London]]', 0),
 (8572498, 8572498, 'Archbishop_of_Canterbury', 'The Archbishop of Canterbury leads the [[British coronation|crowning]] in [[Westminster Abbey]].', 0),
 (4371665, 4371665, 'Monarchy_of_the_United_Kingdom', 'The monarch is crowned in the [[Coronation of the British monarch]].\n\n[[Category:Coronations]]', 0),
 (3356, 3356, 'Bill_Clinton', 'Bill Clinton was the 42nd President. He is married to [[Hillary Rodham Clinton]] and spoke on [[American Broadcasting Company|ABC]].', 0),
 (5043192, 5043192, 'Hillary_Rodham_Clinton', 'Hillary Rodham Clinton is a politician, married to [[Bill Clinton]].', 0),
 (18931, 18931, 'American_Broadcasting_Company', 'ABC is a network. It interviewed [[Bill Clinton]].', 0);
INSERT INTO PageMapLine (name, pageID) VALUES ('Coronation_of_the_British_monarch', 8424381),
 ('British_coronation', 8424381), ('Coronation_of_British_monarchs', 8424381), ('Westminster_Abbey', 2990157),
 ('Archbishop_of_Canterbury', 8572498), ('Monarchy_of_the_United_Kingdom', 4371665),
 ('Bill_Clinton', 3356), ('Hillary_Rodham_Clinton', 5043192), ('American_Broadcasting_Company', 18931);
INSERT INTO page_redirects VALUES (8424381, 'British_coronation'), (8424381, 'Coronation_of_British_monarchs');
INSERT INTO page_outlinks VALUES (8424381, 2990157), (8424381, 8572498), (8424381, 4371665), (2990157, 8424381),
 (8572498, 8424381), (8572498, 2990157), (4371665, 8424381),
 (3356, 5043192), (3356, 18931), (5043192, 3356), (18931, 3356);
INSERT INTO page_inlinks VALUES (8424381, 2990157), (8424381, 8572498), (8424381, 4371665), (2990157, 8424381),
 (2990157, 8572498), (8572498, 8424381), (4371665, 8424381),
 (5043192, 3356), (18931, 3356), (3356, 5043192), (3356, 18931);
INSERT INTO Category VALUES (900001, 900001, 'Coronations'), (900002, 900002, 'Churches_in_London');
INSERT INTO page_categories VALUES (8424381, 900001), (4371665, 900001), (2990157, 900002);
INSERT INTO category_pages VALUES (900001, 8424381), (900001, 4371665), (900002, 2990157);
