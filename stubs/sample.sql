-- Schema and a small sample of app data (around Graz) for the native stand-in.
create table meters(id integer primary key, kdnr text, znr text, name text, notes text default '', lat real, lon real, type int default 1, aart int default 1, due text, isnew int default 0);
create table tags(meter_id int, tag text);
create table pois(id integer primary key, name text, type int, lat real, lon real);
create table poi_types(type int primary key, text text);
create table questions(id integer primary key, query_id int, sort int, type int, title text, items text default '');
create table answers(row_id int, query_id int, question_id int, value text, primary key(row_id, query_id, question_id));
create table signatures(row_id int primary key, kunde text default '', monteur text default '');
create table search_history(id integer primary key, text text unique);
create table links(url text);

begin;
insert into meters values(1, '10001', 'Z-4711', 'Huber Maria, Herrengasse 16', 'Zähler im Keller, <b>Hund!</b>', 47.0705, 15.4386, 1, 1, '2025-03-20', 0);
insert into meters values(2, '10002', 'Z-4712', 'Gruber Josef, Sackstraße 27', '', 47.0742, 15.4371, 2, 2, '2025-03-05', 1);
insert into meters values(3, '10002', 'Z-4713', 'Gruber Josef, Sackstraße 27', '', 47.0742, 15.4371, 3, 6, '2025-03-28', 0);
insert into meters values(4, '10003', 'Z-4714', 'Steiner Anna, Elisabethstraße 50', 'Schlüssel beim Nachbarn', 47.0689, 15.4550, 4, 1, '2025-03-01', 0);
insert into meters values(5, '10004', 'Z-4715', 'Pichler Franz, Annenstraße 12', '', 47.0716, 15.4250, 5, 2, '2025-03-12', 1);

insert into tags values(1, 'Zähler getauscht');
insert into tags values(1, 'Kunde nicht angetroffen');
insert into tags values(1, 'Plombe defekt');
insert into tags values(4, 'Hund im Garten');

insert into poi_types values(1, 'Parkplatz');
insert into poi_types values(2, 'Tankstelle');
insert into pois values(1, 'Parkplatz Andreas-Hofer-Platz', 1, 47.0693, 15.4349);
insert into pois values(2, 'Tankstelle Eggenberger Gürtel', 2, 47.0660, 15.4240);

insert into questions values(1, 1, 10, 99, 'Zählerplatz', '');
insert into questions values(2, 1, 20, 0, 'Zähler zugänglich', '');
insert into questions values(3, 1, 30, 1, 'Zählerstand', '');
insert into questions values(4, 1, 40, 2, 'Zustand', 'gut;mittel;schlecht');
insert into questions values(5, 1, 50, 3, 'Bemerkung', '');
insert into questions values(6, 1, 60, 4, 'Unterschrift', '');

insert into answers values(2, 1, 5, 'Zähler schwer zugänglich');
insert into answers values(1, 1, 2, 'X');
insert into answers values(1, 1, 3, '42');
insert into answers values(1, 1, 4, 'gut');
insert into answers values(1, 1, 5, 'Alles in Ordnung');

insert into signatures values(1, '|EAAAEAAAFAAAGAAAGAAAHAAA', '|EAAAFAAAFAAAFAAA');

insert into search_history(text) values('Huber');
insert into search_history(text) values('Z-4712');

insert into links values('https://www.sqlite.org/');
insert into links values('https://www.openstreetmap.org/copyright');
commit;
