-- Seed of the app's local database, run once when the database is created.
-- Columns are read by position: keep their order.

CREATE TABLE city (id INTEGER PRIMARY KEY, city TEXT, letter TEXT, lon TEXT, lat TEXT, code TEXT);
INSERT INTO city VALUES (1, '北京', 'B', '116.407526', '39.904030', '010');
INSERT INTO city VALUES (2, '上海', 'S', '121.473701', '31.230416', '021');
INSERT INTO city VALUES (3, '广州', 'G', '113.264385', '23.129112', '020');
INSERT INTO city VALUES (4, '深圳', 'S', '114.057868', '22.543099', '0755');
INSERT INTO city VALUES (5, '杭州', 'H', '120.155070', '30.274084', '0571');
INSERT INTO city VALUES (6, '成都', 'C', '104.066541', '30.572269', '028');
INSERT INTO city VALUES (7, '南京', 'N', '118.796877', '32.060255', '025');
INSERT INTO city VALUES (8, '武汉', 'W', '114.305393', '30.593099', '027');

CREATE TABLE car_brand (id INTEGER PRIMARY KEY, name TEXT, letters TEXT);
INSERT INTO car_brand VALUES (1, '奥迪', 'A');
INSERT INTO car_brand VALUES (2, '宝马', 'B');
INSERT INTO car_brand VALUES (3, '本田', 'B');
INSERT INTO car_brand VALUES (4, '大众', 'D');
INSERT INTO car_brand VALUES (5, '丰田', 'F');

CREATE TABLE car_category (brand_id INTEGER, id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO car_category VALUES (1, 101, 'A4L');
INSERT INTO car_category VALUES (1, 102, 'A6L');
INSERT INTO car_category VALUES (1, 103, 'Q5');
INSERT INTO car_category VALUES (2, 201, '3系');
INSERT INTO car_category VALUES (2, 202, '5系');
INSERT INTO car_category VALUES (2, 203, 'X1');
INSERT INTO car_category VALUES (3, 301, '雅阁');
INSERT INTO car_category VALUES (3, 302, '思域');
INSERT INTO car_category VALUES (4, 401, '朗逸');
INSERT INTO car_category VALUES (4, 402, '帕萨特');
INSERT INTO car_category VALUES (4, 403, '速腾');
INSERT INTO car_category VALUES (5, 501, '卡罗拉');
INSERT INTO car_category VALUES (5, 502, '凯美瑞');
